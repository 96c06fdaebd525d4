/*
 * Exposes an Expo module that connects JavaScript to Zebra DataWedge barcode scanning through
 * Android broadcasts. startScan registers a receiver on the application context for the DataWedge
 * scan action and forwards what it reports as module events. stopScan unregisters that receiver,
 * and the two share the single barcodeReceiver field. sendBroadcast turns a JavaScript map of an
 * action and extras into an Intent, turning JSON-looking strings into nested Bundles through
 * toBundle. createDataWedgeProfile sends two broadcasts in order: one creates a named profile,
 * then one configures its intent output with the caller's action.
 */
package expo.modules.zebrascanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.URL

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZebraScannerModule : Module() {

  private val TAG = "ZebraScannerModule"
  /**
   * Holds the receiver this module last registered, or null when none is registered; startScan and
   * stopScan both go through it so that an unregister matches an earlier registration.
   */
  private var barcodeReceiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {

    Name("ZebraScanner")

    Constants("PI" to Math.PI)

    Events("onChange", "onBarcodeScanned")

    Function<Any>("hello") {
      return@Function "Hello world! 👋"
    }

    // Echoes the given value back to JavaScript as an onChange event.
    AsyncFunction("setValueAsync") { value: String ->
      sendEvent("onChange", mapOf("value" to value))
    }

    View(ZebraScannerView::class) {
      // Each new url prop value is loaded straight into the view's webView.
      Prop("url") { view: ZebraScannerView, url: URL ->
        view.webView.loadUrl(url.toString())
      }
      Events("onLoad")
    }

    Function<Any>("startScan") {
      Log.d(TAG, "startScan called")
      
      // If no activity is current, nothing is registered and the call returns without error; the
      // activity is used only to reach its application context.
      val currentActivity = appContext.activityProvider?.currentActivity
      if (currentActivity != null) {
        Log.d(TAG, "activity != null")
        
        val action = "com.symbol.datawedge.ACTION_BARCODE_SCANNED"
        Log.d(TAG, "Registering receiver for ACTION_BARCODE_SCANNED: $action")
        
        val filter = IntentFilter()
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addAction(action)
        
        // A second startScan replaces the receiver instead of leaving the first one registered.
        barcodeReceiver?.let { currentActivity.applicationContext.unregisterReceiver(it) }
        // The lambda lets BarcodeReceiver emit any event name and body through this module's
        // sendEvent.
        barcodeReceiver = BarcodeReceiver { eventName, body ->
          sendEvent(eventName, body)
        }
        
        // The application context outlives the activity, so a recreated activity keeps the receiver.
        ContextCompat.registerReceiver(
          currentActivity.applicationContext,
          barcodeReceiver,
          filter,
          ContextCompat.RECEIVER_EXPORTED
        )
      }
    }

    Function<Any>("stopScan") {
      Log.d(TAG, "stopScan called")
      
      val currentActivity = appContext.activityProvider?.currentActivity
      // Without a current activity the receiver stays registered and the field is kept, so a later
      // stopScan or startScan can still unregister it.
      if (currentActivity != null && barcodeReceiver != null) {
        currentActivity.applicationContext.unregisterReceiver(barcodeReceiver)
        barcodeReceiver = null
      }
    }

    // Function to send broadcast intent
    Function("sendBroadcast") { dataBundle: Map<String, Any?> ->
      Log.d(TAG, "sendBroadcast called")
      // Both keys are optional: a missing or non-string action leaves the intent without an
      // action, and missing extras send the intent without extras.
      val action = dataBundle["action"] as? String
      val extraBundle = dataBundle["extras"] as? Map<String, Any?>

      val intent = Intent()
      action?.let { 
        Log.d(TAG, "Setting intent action: $it")
        intent.setAction(it) 
      }
      extraBundle?.forEach { (key, value) ->
        // A null extra is left out rather than sent as the text "null".
        if (value == null) return@forEach
        val stringValue = value.toString()
        Log.d(TAG, "Adding extra to intent: $key = $stringValue")
        // Booleans and Ints are put as their text, so true becomes "true" and 5 becomes "5", while
        // Longs and Doubles keep their numeric extra types.
        if (value is Boolean) {
          Log.d(TAG, "Adding boolean extra for key: $key")
          intent.putExtra(key, stringValue)
        } else if (value is Int) {
          Log.d(TAG, "Adding integer extra for key: $key")
          intent.putExtra(key, stringValue)
        } else if (value is Long) {
          Log.d(TAG, "Adding long extra for key: $key")
          intent.putExtra(key, value)
        } else if (value is Double) {
          Log.d(TAG, "Adding double extra for key: $key")
          intent.putExtra(key, value)
        } else if (stringValue.startsWith("{")) {
          // If it's a JSON string, convert it to a Parcelable object
          Log.d(TAG, "Converting string to JSONObject for key: $key")
          // Text that only starts with a brace is sent as a plain string.
          val json = try { JSONObject(stringValue) } catch (_: JSONException) { null }
          // For example, {"a":1} becomes a Bundle holding a = "1", because toBundle stores Ints as
          // strings.
          if (json != null) intent.putExtra(key, toBundle(json)) else intent.putExtra(key, stringValue)
        } else {
          Log.d(TAG, "Adding string extra for key: $key")
          intent.putExtra(key, stringValue)
        }
      }
      // With no React context the intent is built but never sent, and the call still returns
      // normally.
      appContext.reactContext?.sendBroadcast(intent)
    }

    AsyncFunction("createDataWedgeProfile") { profileName: String, intentAction: String ->
      Log.d(TAG, "Creating DataWedge profile: $profileName with intent action: $intentAction")
      
      val currentActivity = appContext.activityProvider?.currentActivity
      // Throwing here rejects the JavaScript promise before any broadcast is sent.
      if (currentActivity == null) {
        throw Exception("No current activity available")
      }

      // Create profile using DataWedge API
      val createProfileIntent = Intent()
      createProfileIntent.action = "com.symbol.datawedge.api.ACTION"
      createProfileIntent.putExtra("com.symbol.datawedge.api.CREATE_PROFILE", profileName)
      // Creation is broadcast before configuration; both are fire-and-forget, so the returned
      // message confirms only that they were sent, not that DataWedge applied them.
      currentActivity.sendBroadcast(createProfileIntent)

      // Configure the profile
      val configIntent = Intent()
      configIntent.action = "com.symbol.datawedge.api.ACTION"
      val configBundle = Bundle()
      
      // Basic profile configuration
      configBundle.putString("PROFILE_NAME", profileName)
      // The profile is created disabled.
      configBundle.putString("PROFILE_ENABLED", "false")
      configBundle.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
      configBundle.putString("PACKAGE_NAME", "com.dddd.ddd")

      // Intent output: scans are broadcast (delivery 2) with the given action
      val intentParams = Bundle()
      intentParams.putString("intent_output_enabled", "true")
      intentParams.putString("intent_action", intentAction)
      intentParams.putString("intent_delivery", "2")
      val intentPlugin = Bundle()
      intentPlugin.putString("PLUGIN_NAME", "INTENT")
      intentPlugin.putString("RESET_CONFIG", "true")
      intentPlugin.putBundle("PARAM_LIST", intentParams)
      configBundle.putBundle("PLUGIN_CONFIG", intentPlugin)

      // Set the configuration
      configIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", configBundle)

      currentActivity.sendBroadcast(configIntent)
      
      "Profile creation intent sent for $profileName"
    }
  }

  /**
   * Converts a JSONObject to a Bundle recursively, returning null for null input. Strings, Longs
   * and Doubles keep their types, Booleans and Ints become strings, and nested objects become
   * nested Bundles. Arrays are typed by their first element as strings, ints or objects. An empty
   * array writes no key at all. Any other value type throws IllegalArgumentException, which
   * propagates out of sendBroadcast.
   */
  private fun toBundle(obj: JSONObject?): Bundle? {
    if (obj == null) return null
    val bundle = Bundle()
    try {
      val keys = obj.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        when (val value = obj.get(key)) {
          is String -> bundle.putString(key, value)
          is Boolean -> bundle.putString(key, value.toString())
          is Int -> bundle.putString(key, value.toString())
          is Long -> bundle.putLong(key, value)
          is Double -> bundle.putDouble(key, value)
          is JSONArray -> {
            // Handle JSONArray - check the type of elements
            if (value.length() > 0) {
              // Only the first element picks the array type. A later element of another type is
              // either coerced by getString or getInt, or fails with JSONException, which the
              // catch below rethrows.
              when (value.get(0)) {
                is String -> {
                  val stringArray = Array(value.length()) { i -> value.getString(i) }
                  bundle.putStringArray(key, stringArray)
                }
                is Int -> {
                  // Unlike a single Int value, which becomes a string, array Ints keep their int
                  // type.
                  val intArray = IntArray(value.length()) { i -> value.getInt(i) }
                  bundle.putIntArray(key, intArray)
                }
                is JSONObject -> {
                  // Each element is converted by a recursive toBundle call, so nested objects
                  // inside arrays follow the same type rules.
                  val bundleArray = Array(value.length()) { i -> toBundle(value.getJSONObject(i)) }
                  bundle.putParcelableArray(key, bundleArray)
                }
                else -> throw IllegalArgumentException("Unsupported JSONArray type for key: $key")
              }
            }
          }
          is JSONObject -> bundle.putBundle(key, toBundle(value))
          else -> throw IllegalArgumentException("Unsupported type for key: $key")
        }
      }
    } catch (e: JSONException) {
      // A value that cannot be read fails the call instead of sending a partial bundle.
      throw IllegalArgumentException("Invalid JSON value: ${e.message}", e)
    }
    return bundle
  }
}
