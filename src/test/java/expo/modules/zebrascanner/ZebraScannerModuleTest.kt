package expo.modules.zebrascanner

import android.os.Bundle
import expo.example.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scanner module's jobs, through the example host playing DataWedge and the JS app. */
@RunWith(RobolectricTestRunner::class)
class ZebraScannerModuleTest {
  private val printed = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun setUp() {
    host = Host { printed.add(it) }
  }

  @After
  fun tearDown() = host.close()

  private fun scanned(extras: String): JSONObject? {
    host.events.clear()
    host.scan(JSONObject(extras))
    host.pump()
    return host.events.singleOrNull { it.first == "ZebraScanner.onBarcodeScanned" }?.second as JSONObject?
  }

  private fun tokens(event: JSONObject?) = event!!.getJSONArray("scanTokenizedData").let { a ->
    (0 until a.length()).map { a.getJSONObject(it).let { t -> t.getString("token_application_identifier") + "=" + t.getString("token_string_data") } }
  }

  @Test
  fun scansBecomeEventsUntilStopScan() {
    host.call("ZebraScanner", "startScan")
    // Starting again replaces the receiver: still one event a scan, and none after stopScan.
    host.call("ZebraScanner", "startScan")
    val plain = scanned("""{"com.symbol.datawedge.data_string":"0105901234123457","com.symbol.datawedge.label_type":"LABEL-TYPE-CODE128","com.symbol.datawedge.source":"scanner"}""")
    assertEquals("0105901234123457 LABEL-TYPE-CODE128 scanner", plain!!.let { "${it["scanData"]} ${it["scanLabelType"]} ${it["scanSource"]}" })
    assertEquals(listOf("01=05901234123457"), tokens(plain))
    assertEquals(emptyList<String>(), tokens(scanned("""{"com.symbol.datawedge.data_string":"PACK-1","com.symbol.datawedge.label_type":"LABEL-TYPE-CODE128"}""")))

    val gs1 = scanned("""{"com.symbol.datawedge.data_string":"0105901234123457\u001D10LOT7","com.symbol.datawedge.label_type":"LABEL-TYPE-GS1-DATAMATRIX"}""")
    assertEquals(listOf("01=05901234123457", "10=LOT7"), tokens(gs1))

    val tokenized = scanned("""{"com.symbol.datawedge.data_string":"10LOT9","com.symbol.datawedge.tokenized_data":[{"token_application_identifier":"10","token_string_data":"LOT9"}],"com.symbol.datawedge.barcodes":[{"com.symbol.datawedge.label_type":"LABEL-TYPE-GS1-128"}]}""")
    assertEquals("LABEL-TYPE-GS1-128", tokenized!!.getString("scanLabelType"))
    assertEquals(listOf("10=LOT9"), tokens(tokenized))

    val camera = scanned("""{"GS1_PARSING_TEMP":"0105901234123457"}""")
    assertEquals("0105901234123457 GS1 CAMERA", camera!!.let { "${it["scanData"]} ${it["scanLabelType"]} ${it["scanSource"]}" })

    host.call("ZebraScanner", "stopScan")
    assertEquals(null, scanned("""{"com.symbol.datawedge.data_string":"PACK-2"}"""))
  }

  @Test
  fun sendBroadcastSendsTheIntentWithJsonObjectsAsBundles() {
    host.call("ZebraScanner", "sendBroadcast", mapOf(
      "action" to "com.symbol.datawedge.api.ACTION",
      "extras" to mapOf("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER" to "TOGGLE_SCANNING", "CONFIG" to """{"PROFILE_NAME":"P","PLUGINS":[{"A":"1"}]}"""),
    ))
    val intent = shadowOf(host.app).broadcastIntents.single()
    assertEquals("com.symbol.datawedge.api.ACTION", intent.action)
    assertEquals("TOGGLE_SCANNING", intent.getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"))
    val config = intent.getBundleExtra("CONFIG")!!
    assertEquals("P", config.getString("PROFILE_NAME"))
    @Suppress("DEPRECATION")
    assertEquals("1", (config.getParcelableArray("PLUGINS")!![0] as Bundle).getString("A"))
  }

  @Test
  fun createDataWedgeProfileSendsBothIntentsAndNeedsAnActivity() {
    assertEquals("Profile creation intent sent for P1", host.call("ZebraScanner", "createDataWedgeProfile", "P1", "com.x.SCAN"))
    val (create, config) = shadowOf(host.app).broadcastIntents
    assertEquals("P1", create.getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"))
    val setConfig = config.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG")!!
    assertEquals("CREATE_IF_NOT_EXIST", setConfig.getString("CONFIG_MODE"))
    val plugin = setConfig.getBundle("PLUGIN_CONFIG")!!
    assertEquals("INTENT", plugin.getString("PLUGIN_NAME"))
    assertEquals("true com.x.SCAN 2", plugin.getBundle("PARAM_LIST")!!.let { "${it["intent_output_enabled"]} ${it["intent_action"]} ${it["intent_delivery"]}" })
    host.activity = null
    val error = runCatching { host.call("ZebraScanner", "createDataWedgeProfile", "P1", "com.x.SCAN") }.exceptionOrNull()
    assertEquals("No current activity available", error?.message)
  }

  @Test
  fun viewLoadsTheUrlAndSendsOnLoad() {
    host.view("https://example.com/etykiety")
    assertTrue(printed.contains("view ZebraScannerView loads https://example.com/etykiety"))
    assertEquals("ZebraScannerView.onLoad", host.events.single().first)
    assertEquals("https://example.com/etykiety", (host.events.single().second as JSONObject).getString("url"))
  }

  @Test
  fun helloSetValueAndPi() {
    assertEquals("Hello world! 👋", host.call("ZebraScanner", "hello"))
    host.call("ZebraScanner", "setValueAsync", "v1")
    assertEquals("ZebraScanner.onChange" to """{"value":"v1"}""", host.events.single().let { it.first to it.second.toString() })
    assertEquals(Math.PI, host.modules.getValue("ZebraScanner").second.constants["PI"])
  }
}
