/*
 * Stand-in for the Expo modules core (expo.modules.kotlin), the host framework that the Expo app
 * brings and that is not in this repository. Only the members that the two modules call: enough to
 * register their functions, constants, events and views, and for a host to call them by name.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What a module sees of the app: its Android context, the current Activity and the JS side. */
class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
) {
  /** Receives each event sent to JS: the sending module or view, the event's name and its body. */
  var eventListener: (source: Any, name: String, body: Any?) -> Unit = { _, _, _ -> }
}

interface ActivityProvider {
  val currentActivity: Activity?
}
