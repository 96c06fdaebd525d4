/*
 * Mutable holder that onReceive fills while reading one scan's extras.
 */
package expo.modules.zebrascanner

import android.os.Bundle

class ScannerResult {
    var source: String = ""
    var label_type: String = ""
    var data_string: String = ""
    var token_data: MutableList<Bundle> = mutableListOf()
}
