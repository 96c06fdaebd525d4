/*
 * Turns push items and the auth state into Android notifications through one
 * NotificationManagerCompat. On API 26+, ensureChannels has to run before anything is posted,
 * because every builder names one of its channel IDs. showItem and closeItem get the notification
 * ID from the same itemNotificationId, so closing a recipient cancels what that recipient's item
 * posted. Every post goes through notifySafely. Every tap target comes from openApp, and its
 * request code gives each notification its own PendingIntent.
 */
package expo.modules.pushservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Wyświetla systemowe powiadomienia i utrzymuje kanały.
 *
 * 3 kanały: `notify_normal` (IMPORTANCE_DEFAULT) i `notify_urgent`
 * (IMPORTANCE_HIGH, wibracja) dla powiadomień, `service` (IMPORTANCE_LOW) dla
 * stałego powiadomienia foreground service.
 */
class Notifier(private val context: Context) {

    /**
     * Compat wrapper used for every notify and cancel call; channels are created through the
     * platform NotificationManager instead.
     */
    private val manager = NotificationManagerCompat.from(context)

    /** Idempotentne — bezpieczne do powtarzania przy każdym starcie serwisu. */
    fun ensureChannels() {
        // Channels exist only from API 26; on older versions the compat builders ignore the
        // channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_NORMAL, "Zadania i powiadomienia", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Vibration is set before creation because the app cannot change a channel's behaviour
        // once it has been created.
        val urgent = NotificationChannel(CHANNEL_URGENT, "Pilne zadania", NotificationManager.IMPORTANCE_HIGH)
        urgent.enableVibration(true)
        nm.createNotificationChannel(urgent)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Stan połączenia", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) },
        )
    }

    /** Ciche, stałe powiadomienie serwisu. */
    fun serviceNotification(): Notification {
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_push)
            .setContentTitle("Powiadomienia aktywne")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openApp(null, ID_SERVICE))
            .build()
    }

    /**
     * Without a URI this falls back to the launch intent, or to an empty Intent, and setPackage
     * keeps either one inside this app. The request code keeps equal intents apart, so
     * FLAG_UPDATE_CURRENT for the auth-failed notification does not overwrite the service one.
     */
    private fun openApp(uri: Uri?, requestCode: Int): PendingIntent {
        val intent = when {
            uri != null -> Intent(Intent.ACTION_VIEW, uri)
            else -> context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        }.setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Powiadomienie zadania; przy znanym `recipientId` otwiera deep-link. */
    fun showItem(
        item: PushItem,
        frameId: Long,
        isUpdate: Boolean,
    ) {
        // The ID is keyed by recipientId when there is one, so a repeat for the same recipient
        // replaces its notification. When isUpdate is true, setOnlyAlertOnce stops the replacement
        // from alerting again.
        val notificationId = itemNotificationId(item.recipientId, frameId)
        val builder =
            NotificationCompat.Builder(context, if (item.urgent) CHANNEL_URGENT else CHANNEL_NORMAL)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(if (item.urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(isUpdate)
        // With no recipientId there is no deep link, and a tap opens the app's launch intent.
        val deep = item.recipientId?.let { deepLink(it) }
        builder.setContentIntent(openApp(deep, notificationId))
        notifySafely(notificationId, builder.build())
    }

    /** Kasuje powiadomienie przypisane do [recipientId]. */
    fun closeItem(recipientId: Long) {
        // Matches only notifications that were posted with a recipientId; items posted without one
        // were keyed by frame ID instead.
        manager.cancel(closeItemNotificationId(recipientId))
    }

    /** Informacja o odrzuceniu zapisanych danych logowania przez serwer. */
    fun showAuthFailed() {
        // The fixed ID means repeated failures replace a single notification, which
        // cancelAuthFailed removes.
        val n = NotificationCompat.Builder(context, CHANNEL_NORMAL)
            .setSmallIcon(R.drawable.ic_stat_push)
            .setContentTitle("Zaloguj się ponownie")
            .setContentText("Powiadomienia są wstrzymane — serwer odrzucił zapisany login lub hasło.")
            .setAutoCancel(true)
            .setContentIntent(openApp(null, ID_AUTH_FAILED))
            .build()
        notifySafely(ID_AUTH_FAILED, n)
    }

    fun cancelAuthFailed() {
        manager.cancel(ID_AUTH_FAILED)
    }

    private fun notifySafely(
        id: Int,
        n: Notification,
    ) {
        try {
            manager.notify(id, n)
        } catch (_: SecurityException) {
            // brak zgody na powiadomienia — cicho pomijamy
            Log.w("PushNotifier", "Brak zgody na powiadomienia")
        }
    }

    companion object {
        const val CHANNEL_NORMAL = "notify_normal"
        const val CHANNEL_URGENT = "notify_urgent"
        const val CHANNEL_SERVICE = "service"
        const val ID_SERVICE = 1
        const val ID_AUTH_FAILED = 2

        // ID powiadomień zadań zaczynają się od ID_ITEM_BASE, powyżej ID stałych.
        // Kluczowane po recipient_id (gdy jest) — item_closed z samym recipient_id trafia
        // w to samo ID co jego item.
        private const val ID_ITEM_BASE = 1000

        /**
         * For example, recipientId 42 gives 1042, and a null recipientId with frameId 7 gives
         * 1007. For non-negative keys the modulo keeps 1000 plus the remainder below
         * Int.MAX_VALUE.
         */
        fun itemNotificationId(recipientId: Long?, frameId: Long): Int {
            val key = recipientId ?: frameId
            return ID_ITEM_BASE + (key % 1_000_000_000L).toInt()
        }

        /**
         * Passing recipientId as both arguments takes the non-null branch, which matches the ID
         * showItem used for that recipient.
         */
        fun closeItemNotificationId(recipientId: Long): Int = itemNotificationId(recipientId, recipientId)

        fun deepLink(recipientId: Long): Uri = Uri.parse("packermobile://notifications/$recipientId")
    }
}
