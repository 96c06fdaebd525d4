package expo.modules.pushservice

/**
 * Klasyfikacja zamknięć WebSocket. Czysta logika bez Android API —
 * testowalna unitami. `4001` → ponowne uwierzytelnienie;
 * `1000/1001/1012` i `4002` to zamknięcia z reconnectem, jeśli połączenie było
 * stabilne; reszta — backoff.
 */
object CloseCodes {
    const val CLEAN = 1000

    const val GOING_AWAY = 1001

    /** App-close code: server invalidated this device session. */
    const val SESSION_EXPIRED = 4001

    /** App-close code: keep-alive timeout. */
    const val KEEP_ALIVE_TIMEOUT = 4002

    /** RFC 6455 "Try Again Later": not an auth failure. */
    const val TRY_LATER = 1013

    /** RFC 6455 "Service Restart": transient. */
    const val RESTART = 1012

    /**
     * Zamknięcie po mniej niż 2 s od otwarcia traktowane jako niestabilne —
     * bez natychmiastowego reconnectu.
     */
    const val MIN_STABLE_MS = 2_000L

    /**
     * Example: code 1000 after 5000 ms gives RECONNECT_NOW, and after 1500 ms gives BACKOFF. 1013
     * and any unlisted code always back off.
     */
    fun actionFor(
        code: Int,
        connectedForMs: Long,
    ): CloseAction =
        when {
            // Checked first, so session expiry never reconnects, whatever the connection time.
            code == SESSION_EXPIRED -> {
                CloseAction.REAUTH
            }

            // Short-lived connections back off to avoid a tight reconnect loop.
            code == CLEAN || code == GOING_AWAY || code == RESTART -> {
                if (connectedForMs >= MIN_STABLE_MS) CloseAction.RECONNECT_NOW else CloseAction.BACKOFF
            }

            code == KEEP_ALIVE_TIMEOUT -> {
                // Not an authentication failure; reconnect at once only after a stable connection.
                if (connectedForMs >= MIN_STABLE_MS) CloseAction.RECONNECT_NOW else CloseAction.BACKOFF
            }

            else -> {
                CloseAction.BACKOFF
            }
        }
}
