package expo.modules.zebrascanner

// GS1 Application Identifier definition
data class GS1AI(
    val code: String,           // e.g. "01", "10", "17"
    val dataLength: Int,        // -1 for variable length
    val tokenId: String         // e.g. "global_trade_item_number"
)
