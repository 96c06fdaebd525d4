/*
 * Handles DataWedge barcode-scan broadcasts, logs every extra in detail, and turns each matching
 * intent into one "onBarcodeScanned" event passed to the ev callback. onReceive walks the extras
 * once, collecting tokenized data, the first barcode's label type and a GS1 fallback string into a
 * ScannerResult and locals. It then reads the data, source and label type extras and falls back to
 * the GS1 string when the data is missing. GS1Parser runs only when no tokens arrived and the
 * label type calls for it. bytesToHex and stringToDebug only format values for the log.
 */
package expo.modules.zebrascanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf

/**
 * ev is called once per scan broadcast, with the event name and the payload Bundle; broadcasts
 * with any other action produce only log lines.
 */
class BarcodeReceiver(val ev: (String, Bundle) -> Unit) : BroadcastReceiver() {
    private val TAG = "ZebraScannerPluginRN"

    /**
     * Each byte is masked to 0..255 so negative bytes index the digit table correctly, then split
     * into high and low nibbles; for example byte -1 gives v=255 and "FF", and [0x1D, 0x41] yields
     * "1D 41" once the trailing space is trimmed.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF"
        val hexChars = StringBuilder()
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            hexChars.append(hexArray[v ushr 4])
            hexChars.append(hexArray[v and 0x0F])
            hexChars.append(' ')
        }
        return hexChars.toString().trim()
    }

    /**
     * Makes control characters visible in the log: GS, RS and US get named tags, and other codes
     * below 32 become unpadded uppercase hex, so a newline (code 10) prints as "[0xA]".
     */
    private fun stringToDebug(str: String): String {
        val result = StringBuilder()
        for (c in str) {
            when (c) {
                '\u001D' -> result.append("[GS]")
                '\u001E' -> result.append("[RS]")
                '\u001F' -> result.append("[US]")
                else -> {
                    if (c.code < 32) {
                        result.append("[0x${c.code.toString(16).uppercase()}]")
                    } else {
                        result.append(c)
                    }
                }
            }
        }
        return result.toString()
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "========== BARCODE SCAN DEBUG START ==========")
        Log.d(TAG, "Received broadcast: ${intent.action}")

        // Only the DataWedge scan action is processed; every other action stops after the two log
        // lines above.
        if (intent.action == "com.symbol.datawedge.ACTION_BARCODE_SCANNED") {
            val sr = ScannerResult()
            // Starts as an empty string, so when neither data_string nor GS1_PARSING_TEMP is
            // present, the data falls back to "" instead of null.
            var scanGS1Data: String? = ""

            if (intent.extras != null) {
                Log.d(TAG, "Intent has ${intent.extras!!.keySet().size} extras")
                Log.d(TAG, "--- ALL EXTRAS ---")
                for (key in intent.extras!!.keySet()) {
                    val value = intent.extras!!.get(key)
                    val valueType = value?.javaClass?.name ?: "null"
                    Log.d(TAG, "  [$key] type=$valueType value=$value")

                    if (key == "GS1_PARSING_TEMP") {
                        scanGS1Data = value.toString()
                    }

                    if (key == "com.symbol.datawedge.decode_data") {
                        Log.d(TAG, "--- DECODE DATA (raw bytes) ---")
                        if (value is ByteArray) {
                            Log.d(TAG, "  decode_data length=${value.size}")
                            Log.d(TAG, "  decode_data hex: ${bytesToHex(value)}")
                            Log.d(TAG, "  decode_data string: ${stringToDebug(String(value))}")
                        } else if (value is ArrayList<*>) {
                            var idx = 0
                            for (item in value) {
                                if (item is ByteArray) {
                                    Log.d(TAG, "  decode_data[$idx] length=${item.size}")
                                    Log.d(TAG, "  decode_data[$idx] hex: ${bytesToHex(item)}")
                                    Log.d(TAG, "  decode_data[$idx] string: ${stringToDebug(String(item))}")
                                }
                                // idx advances for every element, including ones that are not byte
                                // arrays, so the logged indices match positions in the list.
                                idx++
                            }
                        } else {
                            Log.d(TAG, "  decode_data unexpected type: ${value?.javaClass?.name}")
                        }
                    }

                    if (key == "com.symbol.datawedge.barcodes") {
                        Log.d(TAG, "--- BARCODES BUNDLE ---")
                        if (value is ArrayList<*>) {
                            var idx = 0
                            for (barcode in value) {
                                Log.d(TAG, "  barcode[$idx] type=${barcode?.javaClass?.name}")
                                if (barcode is Bundle) {
                                    for (bkey in barcode.keySet()) {
                                        val bval = barcode.get(bkey)
                                        if (bval is ByteArray) {
                                            Log.d(TAG, "    $bkey (bytes): hex=${bytesToHex(bval)} str=${stringToDebug(String(bval))}")
                                        } else {
                                            Log.d(TAG, "    $bkey = $bval")
                                        }
                                    }
                                    // Take label_type from the first barcode bundle
                                    if (idx == 0) {
                                        // Only the first bundle's label type is kept, so later
                                        // barcodes in a multi-barcode scan never change it, and it
                                        // takes priority over the intent's label_type extra
                                        // further down.
                                        val labelType = barcode.getString("com.symbol.datawedge.label_type")
                                        if (labelType != null) {
                                            sr.label_type = labelType
                                            Log.d(TAG, "  >> Extracted label_type from barcodes bundle: $labelType")
                                        }
                                    }
                                }
                                idx++
                            }
                        }
                    }

                    if (key == "com.symbol.datawedge.tokenized_data") {
                        Log.d(TAG, "--- TOKENIZED DATA ---")
                        Log.d(TAG, "  tokenized_data type: ${value?.javaClass?.name}")
                        if (value is List<*>) {
                            Log.d(TAG, "  tokenized_data count: ${value.size}")
                            var idx = 0
                            for (token in value) {
                                // A new Bundle is added for every list element, even one that is
                                // not a Bundle, so token_data always has the same count as the
                                // list; every value is stored as its toString text.
                                val tokenMap = Bundle()

                                Log.d(TAG, "  --- Token[$idx] type=${token?.javaClass?.name} ---")
                                if (token is Bundle) {
                                    for (tkey in token.keySet()) {
                                        val tvalue = token.get(tkey)
                                        Log.d(TAG, "    $tkey = $tvalue")
                                        tokenMap.putString(tkey, tvalue.toString())
                                    }
                                }
                                sr.token_data.add(tokenMap)
                                idx++
                            }
                        } else {
                            Log.d(TAG, "  tokenized_data is not a List!")
                        }
                    }
                }
                Log.d(TAG, "--- END EXTRAS ---")
            } else {
                Log.d(TAG, "Intent has no extras")
            }

            // These are read directly from the intent after the loop, independently of the extras
            // walk.
            var scanData = intent.getStringExtra("com.symbol.datawedge.data_string")
            var scanSource = intent.getStringExtra("com.symbol.datawedge.source")
            var scanLabelType = intent.getStringExtra("com.symbol.datawedge.label_type")

            Log.d(TAG, "--- MAIN SCAN DATA ---")
            Log.d(TAG, "  scanData: $scanData")
            Log.d(TAG, "  scanData (debug): ${scanData?.let { stringToDebug(it) }}")
            Log.d(TAG, "  scanData length: ${scanData?.length}")
            Log.d(TAG, "  scanSource: $scanSource")
            Log.d(TAG, "  scanLabelType: $scanLabelType")
            Log.d(TAG, "  tokenized_data count: ${sr.token_data.size}")

            // If no scanData was provided, use the GS1 parsing data
            if (scanData.isNullOrEmpty()) {
                Log.d(TAG, "  scanData is null/empty, trying GS1_PARSING_TEMP: $scanGS1Data")
                // Source and label type are forced to CAMERA and GS1 whatever the extras said, so
                // the label check below always lets the fallback string be parsed.
                scanData = scanGS1Data
                scanSource = "CAMERA"
                scanLabelType = "GS1"
            }

            sr.data_string = scanData ?: ""

            // Set label_type - prefer barcodes bundle, fall back to intent extra
            if (sr.label_type.isEmpty()) {
                // Only fills in when the first barcode bundle gave no label type.
                sr.label_type = scanLabelType ?: ""
            }

            sr.source = scanSource ?: ""

            // If scanLabelType was null but we have it from barcodes bundle, use that for parsing decisions
            if (scanLabelType == null && sr.label_type.isNotEmpty()) {
                scanLabelType = sr.label_type
                Log.d(TAG, "  Using label_type from barcodes bundle: $scanLabelType")
            }

            // Manually parse GS1 data if no tokenized data was received AND the label type suggests GS1
            // Skip parsing for non-GS1 barcodes (like CODE128) that might contain digit sequences
            if (sr.token_data.isEmpty() && scanData != null) {
                // scanLabelType can only be null here when sr.label_type is also empty, so this
                // yields "", and with "" every contains check is false and nothing is parsed.
                val labelType = scanLabelType ?: sr.label_type
                // GS1, EAN128, DATABAR and QRCODE labels parse any data, while CODE128 and
                // DATAMATRIX also need looksLikeGS1. For example, a CODE128 label with
                // "0109506000134352" (16 characters, starting "01") is parsed, but "12345" is not
                // because it is shorter than 16 characters.
                val shouldParse = labelType.contains("EAN128", ignoreCase = true) ||
                                  labelType.contains("GS1", ignoreCase = true) ||
                                  labelType.contains("DATABAR", ignoreCase = true) ||
                                  labelType.contains("QRCODE", ignoreCase = true) ||
                                  // For Code 128, only parse as GS1 if data starts with valid GS1 AI pattern
                                  (labelType.contains("CODE128", ignoreCase = true) && GS1Parser.looksLikeGS1(scanData)) ||
                                  // For DataMatrix, check for GS1 prefix
                                  (labelType.contains("DATAMATRIX", ignoreCase = true) && GS1Parser.looksLikeGS1(scanData))

                if (shouldParse) {
                    Log.d(TAG, "--- MANUAL GS1 PARSING ---")
                    Log.d(TAG, "  Label type: $labelType")
                    Log.d(TAG, "  Attempting to parse: $scanData")
                    val manualTokens = GS1Parser.parse(scanData)
                    if (manualTokens.isNotEmpty()) {
                        // token_data is empty at this point, so the parsed tokens become the whole
                        // token list.
                        sr.token_data.addAll(manualTokens)
                        Log.d(TAG, "  Manual parsing produced ${manualTokens.size} tokens")
                        var tidx = 0
                        for (token in manualTokens) {
                            Log.d(TAG, "    Token[$tidx]: AI=${token.get("token_application_identifier")} id=${token.get("token_id")} data=${token.get("token_string_data")}")
                            tidx++
                        }
                    } else {
                        Log.d(TAG, "  Manual parsing produced no tokens")
                    }
                } else if (labelType.contains("CODE128", ignoreCase = true)) {
                    Log.d(TAG, "--- SKIP GS1 PARSING ---")
                    Log.d(TAG, "  Label type is CODE128: $labelType")
                    Log.d(TAG, "  Data does not start with GS1 AI prefix, using raw data: $scanData")
                    // For CODE128, just use the raw scanData without parsing
                    // The label_type will be set in sr.label_type, but token_data stays empty
                }
            }

            Log.d(TAG, "--- FINAL EVENT DATA ---")
            Log.d(TAG, "  Final scanData: $scanData")
            Log.d(TAG, "  Final scanSource: $scanSource")
            Log.d(TAG, "  Final scanLabelType: $scanLabelType")
            Log.d(TAG, "  Final tokenized_data: ${sr.token_data}")

            // scanData is never null here, because an empty value was replaced by the GS1 fallback
            // string. scanSource can be null when the extra was missing, and scanLabelType falls
            // back to the bundle label type, sending null instead of an empty string.
            val bundle = bundleOf(
                "scanData" to scanData,
                "scanLabelType" to (scanLabelType ?: sr.label_type.ifEmpty { null }),
                "scanSource" to scanSource,
                "scanTokenizedData" to sr.token_data,
            )

            Log.d(TAG, "========== BARCODE SCAN DEBUG END ==========")
            // The event is emitted synchronously inside onReceive, after all parsing is done.
            ev("onBarcodeScanned", bundle)
        }
    }
}
