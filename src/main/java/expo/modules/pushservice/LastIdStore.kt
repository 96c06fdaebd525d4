/*
 * Reads and saves the id of the last frame that was processed.
 */
package expo.modules.pushservice

/** Persystencja `lastId`. */
interface LastIdStore {
    fun get(): Long

    fun set(value: Long)
}
