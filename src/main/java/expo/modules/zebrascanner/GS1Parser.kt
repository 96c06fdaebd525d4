package expo.modules.zebrascanner

import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf

/**
 * Splits a GS1 element string into tokens whose keys match the DataWedge tokenized_data bundles,
 * so both sources read alike.
 */
object GS1Parser {
    private const val TAG = "GS1Parser"
    private const val GS_CHAR = '\u001D'  // Group Separator (ASCII 29)

    // GS1 AI definitions with their data lengths
    private val aiDefinitions = listOf(
        // Weight and dimension AIs (6 fixed digits) - 33xx series
        GS1AI("3300", 6, "net_weight_kg"),
        GS1AI("3301", 6, "net_weight_kg"),
        GS1AI("3302", 6, "net_weight_kg"),
        GS1AI("3303", 6, "net_weight_kg"),
        GS1AI("3304", 6, "net_weight_kg"),
        GS1AI("3305", 6, "net_weight_kg"),
        GS1AI("3310", 6, "length_m"),
        GS1AI("3320", 6, "width_m"),

        // Date AIs (6 fixed digits in YYMMDD format)
        GS1AI("11", 6, "production_date"),
        GS1AI("13", 6, "packaging_date"),
        GS1AI("15", 6, "best_before_date"),
        GS1AI("17", 6, "expiration_date"),

        // Fixed-length numeric AIs
        GS1AI("00", 18, "sscc"),                    // Serial Shipping Container Code
        GS1AI("01", 14, "global_trade_item_number"), // GTIN-14
        GS1AI("02", 14, "global_trade_item_number_of_contained_trade_items"),
        GS1AI("20", 2, "variant"),                   // Product variant

        // Variable-length AIs (terminated by GS or end of data)
        GS1AI("30", -1, "variable_count"),           // Variable count
        GS1AI("37", -1, "count_of_trade_items"),
        GS1AI("10", -1, "lot_number"),               // Batch/Lot
        GS1AI("21", -1, "serial_number"),            // Serial number

        // Company internal (treated as variable length)
        GS1AI("90", -1, "internal_mutually_agreed"),
        GS1AI("91", -1, "company_internal_info_1"),
        GS1AI("92", -1, "company_internal_info_2"),
        GS1AI("93", -1, "company_internal_info_3"),
        GS1AI("94", -1, "company_internal_info_4"),
        GS1AI("95", -1, "company_internal_info_5"),
        GS1AI("96", -1, "company_internal_info_6"),
        GS1AI("97", -1, "company_internal_info_7"),
        GS1AI("98", -1, "company_internal_info_8"),
        GS1AI("99", -1, "company_internal_info_9"),
    )

    // AI codes accepted at the start of GS1 data
    private val gs1StartingAIs = setOf("00", "01", "02")

    /**
     * Check if data looks like valid GS1 encoded data.
     * Requires at least 16 characters and a starting AI of 00, 01 or 02.
     */
    fun looksLikeGS1(data: String): Boolean {
        // 16 is the shortest complete starting field in the table: a 2-digit AI plus 14 digits for
        // 01 or 02. Data with a leading GS or other prefix is rejected.
        if (data.length < 16) return false

        // Check if data starts with a valid GS1 AI
        val startAI = data.substring(0, 2)
        if (!gs1StartingAIs.contains(startAI)) {
            return false
        }

        return true
    }

    /**
     * Parse GS1 barcode data into tokens.
     * Handles both fixed-length and variable-length Application Identifiers.
     */
    fun parse(data: String): List<Bundle> {
        val tokens = mutableListOf<Bundle>()
        var pos = 0

        Log.d(TAG, "Parsing GS1 data: $data (length=${data.length})")

        while (pos < data.length) {
            // Skip GS characters between fields (used as variable-length terminators)
            if (data[pos] == GS_CHAR) {
                Log.d(TAG, "Skipping GS separator at position $pos")
                pos++
                continue
            }

            // Try to match AIs of different lengths (4, 3, 2 characters)
            var matched = false
            // Longest codes are tried first so a 4-digit weight AI is not cut short by a shorter
            // code with the same prefix.
            for (aiLen in listOf(4, 3, 2)) {
                if (pos + aiLen > data.length) continue

                val code = data.substring(pos, pos + aiLen)
                val ai = aiDefinitions.find { it.code == code }

                if (ai != null) {
                    val valueStart = pos + aiLen
                    val valueLength: Int
                    val value: String

                    // dataLength counts value characters only, excluding the AI digits.
                    if (ai.dataLength > 0) {
                        // Fixed length AI
                        valueLength = ai.dataLength
                        val valueEnd = valueStart + valueLength
                        if (valueEnd > data.length) {
                            // Not enough data, take remaining
                            value = data.substring(valueStart)
                            Log.w(TAG, "Not enough data for AI ${ai.code}, expected $valueLength chars")
                        } else {
                            value = data.substring(valueStart, valueEnd)
                        }
                    } else {
                        // Variable length AI - find terminator (GS or end of string)
                        val remaining = data.substring(valueStart)
                        val gsIndex = remaining.indexOf(GS_CHAR)
                        // pos stops on the GS itself, which the next pass skips.
                        value = if (gsIndex >= 0) {
                            remaining.substring(0, gsIndex)
                        } else {
                            remaining
                        }
                        valueLength = value.length
                        if (gsIndex >= 0) {
                            Log.d(TAG, "Variable length AI ${ai.code}, terminated by GS at offset $gsIndex: $value")
                        } else {
                            Log.d(TAG, "Variable length AI ${ai.code}, taking rest: $value")
                        }
                    }

                    Log.d(TAG, "Matched AI: ${ai.code} -> ${ai.tokenId} = $value")

                    val token = bundleOf(
                        "token_id" to ai.tokenId,
                        "token_application_identifier" to ai.code,
                        "token_string_data" to value
                    )
                    tokens.add(token)

                    pos = valueStart + valueLength
                    matched = true
                    break
                }
            }

            // An unknown AI ends parsing; tokens found before it are still returned.
            if (!matched) {
                Log.w(TAG, "No AI matched at position $pos, char='${data[pos]}', stopping")
                break
            }
        }

        Log.d(TAG, "Parsed ${tokens.size} tokens")
        return tokens
    }
}
