// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

/** A native module: the host sets [appContext], then reads [definition]. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener(this, name, body)
  }

  fun sendEvent(name: String, body: Bundle?) {
    appContext.eventListener(this, name, body)
  }
}
