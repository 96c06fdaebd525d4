package expo.modules.pushservice

/**
 * Czysta logika przetwarzania ramek: parse → filtr id > lastId → mapowanie zdarzeń →
 * deduplikacja (recipient_id) na ramkę. Zdarzenia trafiają do przekazanego `handler`.
 *
 * Dla każdego `notify_hub.item` emitowane jest zdarzenie z flagą duplikatu,
 * ustawioną gdy `recipient_id` był już widziany.
 *
 * `lastId` jest zapisywany po emisji zdarzenia ramki: crash między emisją a zapisem
 * powoduje ponowne dostarczenie.
 */
class FrameProcessor(
    private val lastIds: LastIdStore,
    private val seenCapacity: Int = 200,
) {
    /**
     * Deduplikacja w pamięci po `recipient_id`.
     * LinkedHashMap (access-order) ogranicza pamięć do [seenCapacity].
     */
    private val seen: MutableMap<Long, Unit> =
        object : LinkedHashMap<Long, Unit>(16, 0.75f, true) {
            // Runs after each insert; once size exceeds seenCapacity, the least recently accessed
            // id is dropped.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Unit>?): Boolean =
                size > seenCapacity
        }

    /**
     * Serializes the lastId check-then-set and access to seen across callers.
     */
    @Synchronized
    fun process(
        text: String,
        handler: (PushEvent) -> Unit,
    ) {
        for (frame in FrameParser.parse(text)) {
            // Frames at or below lastId are skipped, so redelivered frames emit nothing.
            if (frame.id > lastIds.get()) {
                toEvent(frame)?.let(handler)
                // lastId advances even when toEvent returns null, so unknown or payload-less
                // frames are never retried.
                lastIds.set(frame.id)
            }
        }
    }

    private fun toEvent(frame: Frame): PushEvent? {
        val p = frame.payload ?: return null
        return when (frame.type) {
            FrameParser.TYPE_ITEM -> {
                val item = FrameParser.toItem(p)
                val isDup = item.recipientId?.let { it in seen } ?: false
                item.recipientId?.let { seen[it] = Unit }
                PushEvent.Show(frame.id, item, isDup)
            }
            FrameParser.TYPE_ITEM_CLOSED -> {
                (p.opt("recipient_id") as? Number)?.toLong()?.let { rid ->
                    seen.remove(rid)
                    PushEvent.Close(frame.id, rid)
                }
            }
            else -> {
                null
            }
        }
    }
}
