package expo.modules.pushservice

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Kanał komunikacji usługa (natywnie) ↔ UI.
 * Procesowy singleton — wyłącznie aktualny stan komunikacji.
 */
object PushStatus {
  @Volatile var state: PushState = PushState.STOPPED
    private set
  @Volatile var detail: String? = null
    private set
  /**
   * 0 means no activity recorded in this process.
   */
  @Volatile var lastActivityAt: Long = 0
    private set
  // Usunięcie po równości referencji — wywołujący musi przekazać ten sam obiekt.
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  fun addListener(l: () -> Unit) { listeners.add(l) }
  fun removeListener(l: () -> Unit) { listeners.remove(l) }

  fun set(state: PushState, detail: String? = null) {
    this.state = state
    this.detail = detail
    // Listeners run on the caller's thread, possibly a client thread; the copy-on-write list
    // allows add or remove during iteration.
    listeners.forEach { it() }
  }

  /** Zapisuje czas ostatniej aktywności połączenia. */
  fun touch() { lastActivityAt = System.currentTimeMillis() }
}
