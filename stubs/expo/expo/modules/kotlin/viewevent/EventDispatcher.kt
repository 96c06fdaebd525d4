// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** `val onLoad by EventDispatcher()`: calling onLoad(body) sends the view's event "onLoad" to JS. */
class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEventCallback(property.name, view)
}

class ViewEventCallback(private val name: String, private val view: ExpoView) {
  operator fun invoke(body: Map<String, Any?>) {
    view.appContext.eventListener(view, name, body)
  }
}
