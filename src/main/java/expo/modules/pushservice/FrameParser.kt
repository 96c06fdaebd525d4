package expo.modules.pushservice

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser tablicy ramek WebSocket. Format: tablica obiektów
 * {id, message{type, payload}}.
 */
object FrameParser {
    const val TYPE_ITEM = "notify_hub.item"
    const val TYPE_ITEM_CLOSED = "notify_hub.item_closed"

    /** Domyślny tytuł przy braku w payloadzie. */
    const val DEFAULT_TITLE = "Nowe powiadomienie"

    /**
     * Parsuje tablicę ramek. Zły JSON → pusta lista; element bez liczbowego id
     * jest pomijany.
     */
    fun parse(text: String): List<Frame> =
        try {
            // A non-array top level or malformed JSON throws here and yields an empty list.
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Numeric ids are converted to Long, fractions truncated; a string id such as "5"
                // drops the element.
                val id = o.opt("id").longOrNull() ?: return@mapNotNull null
                val msg = o.optJSONObject("message")
                Frame(id, msg?.opt("type").str(), msg?.optJSONObject("payload"))
            }
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Mapuje payload ramki na [PushItem] z tolerancją kształtu: brak tytułu →
     * [DEFAULT_TITLE]; pola poza tytułem, treścią i `recipient_id` czytane tylko
     * dla obsługiwanej wersji.
     */
    fun toItem(p: JSONObject): PushItem {
        // A missing or non-numeric v counts as 0, so the item takes the reduced branch below.
        val v = (p.opt("v") as? Number)?.toInt() ?: 0
        // Empty strings count as absent, so an empty title also gets DEFAULT_TITLE.
        val title = p.opt("title").str() ?: DEFAULT_TITLE
        val body = p.opt("body").str().orEmpty()
        val recipientId = p.opt("recipient_id").longOrNull()
        return if (v == SUPPORTED_VERSION) {
            PushItem(
                version = v,
                recipientId = recipientId,
                itemId = p.opt("item_id").longOrNull(),
                kind = p.opt("kind").str(),
                urgent = p.opt("priority").str() == "urgent",
                title = title,
                body = body,
                deadline = p.opt("deadline").str(),
                resModel = p.opt("res_model").str(),
                resId = p.opt("res_id").longOrNull(),
            )
        } else {
            // Other versions keep only title, body and recipient_id. urgent stays false, so
            // Notifier uses the normal channel.
            PushItem(
                version = v,
                recipientId = recipientId,
                itemId = null,
                kind = null,
                urgent = false,
                title = title,
                body = body,
                deadline = null,
                resModel = null,
                resId = null,
            )
        }
    }

    const val SUPPORTED_VERSION = 1

    /**
     * Non-strings and empty strings both become null.
     */
    private fun Any?.str(): String? = (this as? String)?.takeIf { it.isNotEmpty() }

    private fun Any?.longOrNull(): Long? = (this as? Number)?.toLong()
}
