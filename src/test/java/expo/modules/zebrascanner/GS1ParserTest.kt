package expo.modules.zebrascanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GS1ParserTest {
  private fun tokens(data: String) =
    GS1Parser.parse(data).map { "${it.getString("token_application_identifier")}=${it.getString("token_string_data")}" }

  @Test
  fun parsesFixedAndVariableAisAcrossSeparators() {
    assertEquals(
      listOf("01=05901234123457", "3302=000750", "10=LOT7", "17=261231", "21=S1"),
      tokens("0105901234123457330200075010LOT7\u001D17261231\u001D21S1"),
    )
    assertEquals("global_trade_item_number", GS1Parser.parse("0105901234123457")[0].getString("token_id"))
    assertEquals(listOf("length_m", "width_m"), GS1Parser.parse("33100012503320000800").map { it.getString("token_id") })
  }

  @Test
  fun stopsAtAnUnknownAiAndKeepsEarlierTokens() {
    assertEquals(listOf("01=05901234123457"), tokens("0105901234123457" + "4212345"))
    assertEquals(listOf("17=2612"), tokens("172612"))
  }

  @Test
  fun looksLikeGs1NeedsAStartingAiAndLength() {
    assertTrue(GS1Parser.looksLikeGS1("0105901234123457"))
    assertFalse(GS1Parser.looksLikeGS1("010590123412345"))
    assertFalse(GS1Parser.looksLikeGS1("1705901234123457"))
  }
}
