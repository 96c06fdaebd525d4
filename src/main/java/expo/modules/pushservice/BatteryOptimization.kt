package expo.modules.pushservice

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Wykrywanie ograniczeń pracy aplikacji w tle i otwieranie odpowiedniej ścieżki
 * naprawy.
 */
object BatteryOptimization {
    /** `restricted`: aktywność w tle ograniczona przez użytkownika. */
    const val RESTRICTED = "restricted"

    /** `optimized`: aplikacja objęta optymalizacją baterii. */
    const val OPTIMIZED = "optimized"

    /** `unrestricted`: aplikacja zwolniona z optymalizacji baterii. */
    const val UNRESTRICTED = "unrestricted"

    /**
     * Returns one of the three constants. Restriction is checked first, so a restricted app
     * reports restricted even when it is exempt from battery optimization.
     */
    fun status(context: Context): String {
        val am = context.getSystemService(ActivityManager::class.java)
        // API 28. Sprawdzane osobno: blokada aktywności w tle nie wynika z
        // optymalizacji baterii.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am.isBackgroundRestricted) return RESTRICTED
        val pm = context.getSystemService(PowerManager::class.java)
        return if (pm.isIgnoringBatteryOptimizations(context.packageName)) UNRESTRICTED else OPTIMIZED
    }

    /**
     * Otwiera systemowy dialog zwolnienia z optymalizacji baterii, a gdy aplikacja
     * jest `restricted` lub dialogu nie da się otworzyć — ekran ustawień aplikacji.
     * Zwraca nazwę użytej ścieżki: `dialog` albo `settings`.
     */
    fun requestUnrestricted(context: Context): String {
        // A restricted app gains nothing from the exemption dialog, so it goes straight to the app
        // settings screen.
        if (status(context) != RESTRICTED) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no activity handles the dialog or the start is refused, control falls through to
            // the settings screen.
            try {
                context.startActivity(intent)
                return "dialog"
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return "settings"
    }
}
