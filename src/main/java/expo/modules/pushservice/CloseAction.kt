package expo.modules.pushservice

/**
 * Result of CloseCodes.actionFor; tells the caller how to react to a socket close.
 */
enum class CloseAction {
    RECONNECT_NOW, // normalne zamknięcie — połącz od razu
    BACKOFF, // niestabilne / nieznane — z backoffem
    REAUTH, // sesja odrzucona
}
