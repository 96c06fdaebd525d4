// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.convertArgument
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A native view that JS renders; made with the (Context, AppContext) constructor. */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

class PropDefinition<T : View>(val type: KType, val setter: (T, Any?) -> Unit)

/** What a module's View(...) registers: the view's class, its props and its events. */
class ViewDefinition<T : View>(
  val viewClass: Class<T>,
  val props: Map<String, PropDefinition<T>>,
  val events: List<String>,
) {
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Sets the prop [name] from a JS value, converted to the prop's declared type. */
  fun setProp(view: View, name: String, value: Any?) {
    val prop = requireNotNull(props[name]) { "${viewClass.simpleName} has no prop $name" }
    prop.setter(viewClass.cast(view), convertArgument(value, prop.type))
  }
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: Class<T>) {
  val props = mutableMapOf<String, PropDefinition<T>>()
  private val events = mutableListOf<String>()

  inline fun <reified P> Prop(name: String, crossinline body: (view: T, prop: P) -> Unit) {
    props[name] = PropDefinition(typeOf<P>()) { view, value -> body(view, value as P) }
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun build() = ViewDefinition(viewClass, props, events)
}
