package expo.modules.pushservice

/**
 * Odbiorca stanu połączenia i zdarzeń push.
 * Domyślna implementacja `onActivity` jest pusta, więc subskrybent nadpisuje ją
 * tylko wtedy, gdy jej potrzebuje.
 */
interface PushClientListener {
    fun onState(
        state: PushState,
        detail: String?,
    )

    /**
     * Receives PushEvent values, such as Show and Close.
     */
    fun onEvent(event: PushEvent)

    /** Sygnał aktywności połączenia. */
    fun onActivity() {}
}
