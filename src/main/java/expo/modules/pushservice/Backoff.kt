package expo.modules.pushservice

/**
 * Wykładniczy backoff z jitterem: opóźnienie losowane z przedziału od połowy do
 * całości bieżącego limitu. `nextDelayMs` zwraca opóźnienie przed kolejną próbą;
 * kolejne wywołania rosną do `maxMs`. `reset()` zeruje licznik prób.
 *
 * `random` wstrzykiwane dla deterministycznych testów; domyślnie `Math.random`.
 */
class Backoff(
    private val random: () -> Double = { Math.random() },
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 60_000,
) {
    private var attempt = 0

    fun nextDelayMs(): Long {
        // The shift is capped at 20 so it cannot overflow. With defaults the limits run 1000,
        // 2000, 4000 up to 60000, and a 4000 limit gives a delay of 2000 to 4000.
        val capped = minOf(baseMs shl minOf(attempt, 20), maxMs)
        attempt++
        return capped / 2 + (random() * (capped / 2)).toLong()
    }

    fun reset() {
        attempt = 0
    }
}
