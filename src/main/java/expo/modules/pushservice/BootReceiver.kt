package expo.modules.pushservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Start foreground service po restarcie urządzenia lub aktualizacji aplikacji.
 * Tylko gdy jest zapisana konfiguracja i sesja nie została odrzucona.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> Unit
            else -> return
        }
        val store = PushStore(context)
        // Without a saved config there is nothing to connect with, so the service is not started.
        val config = store.loadConfig() ?: return
        // Sesja odrzucona — nie startuj do momentu ponownego zalogowania.
        if (store.authFailedFingerprint() == config.fingerprint) return
        Log.d("PushBoot", "Start serwisu po ${intent.action}")
        PushService.start(context)
    }
}
