package expo.modules.pushservice

/** Stan usługi push — kanał KOMUNIKACJI service→UI. */
enum class PushState {
  STOPPED,      // usługa nie działa
  CONNECTING,   // trwa łączenie
  CONNECTED,    // połączono
  OFFLINE,      // brak połączenia
  /**
   * Persists after the service stops; a start with the same fingerprint is refused.
   */
  AUTH_FAILED,  // ZATRZYMANA do czasu podania nowych danych logowania
  ERROR,        // błąd, np. system nie pozwolił uruchomić usługi
}
