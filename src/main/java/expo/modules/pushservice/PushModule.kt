/*
 * Exposes a push service to JavaScript as the PushService module, which saves server credentials,
 * starts and stops the service, and reports its status. Each status map combines the shared
 * PushStatus state with the stored config and the auth-failure fingerprint kept by PushStore.
 * While JavaScript observes, status changes are sent as onStatusChanged events.
 */
package expo.modules.pushservice

import android.content.Context
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PushModule : Module() {
    /**
     * Looked up on every access, so any call throws ReactContextLost once the React context is
     * gone.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * authFailed is true only when the recorded failure fingerprint equals the saved config's, so
     * a failure recorded for older credentials is hidden; a lastActivityAt of zero becomes null.
     */
    private fun statusMap(): Map<String, Any?> {
        val store = PushStore(context)
        val config = store.loadConfig()
        val last = PushStatus.lastActivityAt
        return mapOf(
            "state" to PushStatus.state.name,
            "detail" to PushStatus.detail,
            "lastActivityAt" to if (last > 0) last.toDouble() else null,
            "enabled" to (config != null),
            "authFailed" to (config != null && store.authFailedFingerprint() == config.fingerprint),
        )
    }

    /**
     * Held in one field so removeListener receives the same lambda instance that addListener
     * registered.
     */
    private val statusListener: () -> Unit = {
        sendEvent("onStatusChanged", statusMap())
    }

    override fun definition() = ModuleDefinition {
        Name("PushService")
        Events("onStatusChanged")

        OnStartObserving { PushStatus.addListener(statusListener) }
        OnStopObserving { PushStatus.removeListener(statusListener) }

        AsyncFunction("start") { record: PushConfigRecord, resetAuthFailure: Boolean? ->
            val store = PushStore(context)
            val config = PushConfig(
                baseUrl = record.baseURL,
                db = record.db,
                username = record.username,
                password = record.password,
            )
            if (
                config.baseUrl.isBlank() || config.db.isBlank() ||
                config.username.isBlank() || config.password.isEmpty()
            ) {
                throw IllegalArgumentException("Niepełne dane serwera")
            }
            val previous = store.loadConfig()
            // New credentials clear any remembered auth failure; with no previous config the
            // fingerprints also differ.
            if (previous?.fingerprint != config.fingerprint) {
                store.setAuthFailedFingerprint(null)
            }
            if (resetAuthFailure == true) store.setAuthFailedFingerprint(null)
            if (!store.saveConfig(config)) {
                throw IllegalStateException("Nie udało się zapisać danych w Keystore")
            }
            // Credentials that already failed are saved but not retried: the status becomes
            // AUTH_FAILED and the service is not started.
            if (store.authFailedFingerprint() == config.fingerprint) {
                PushStatus.set(PushState.AUTH_FAILED, "Serwer odrzucił login lub hasło")
                return@AsyncFunction statusMap()
            }
            // Only restart when the config changed or the service is not in a running state.
            val changed = previous?.fingerprint != config.fingerprint
            val state = PushStatus.state
            // Any state other than these three counts as stuck, so even an unchanged config
            // restarts the service.
            val stuck = state != PushState.CONNECTING &&
                state != PushState.CONNECTED &&
                state != PushState.OFFLINE
            if (changed || stuck) PushService.start(context)
            statusMap()
        }

        // The service is stopped before the stored config and the auth-failure notification are
        // cleared.
        AsyncFunction("stop") {
            PushService.stop(context)
            PushStore(context).clear()
            Notifier(context).cancelAuthFailed()
            statusMap()
        }

        AsyncFunction("getStatus") { statusMap() }

        // JavaScript numbers arrive as Double and are truncated to Long for the notification id.
        AsyncFunction("cancelNotification") { id: Double ->
            Notifier(context).closeItem(id.toLong())
        }

        AsyncFunction("getBatteryStatus") { BatteryOptimization.status(context) }

        AsyncFunction("requestUnrestricted") { BatteryOptimization.requestUnrestricted(context) }

        AsyncFunction("getAndroidId") {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }
}
