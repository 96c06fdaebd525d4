// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A function that JS calls by name; its arguments are converted to [argTypes] first. */
class FunctionDefinition(
  val name: String,
  val argTypes: List<KType>,
  private val body: (List<Any?>) -> Any?,
) {
  /** Missing trailing arguments count as null, as JS's undefined does. */
  fun call(args: List<Any?>): Any? {
    require(args.size <= argTypes.size) { "$name takes ${argTypes.size} arguments, got ${args.size}" }
    return body(argTypes.mapIndexed { i, type -> convertArgument(args.getOrNull(i), type) })
  }
}

/** What a module's definition registers. */
class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val views: List<ViewDefinition<*>>,
  private val onStartObserving: List<() -> Unit>,
  private val onStopObserving: List<() -> Unit>,
) {
  /** JS added its first listener. */
  fun startObserving() = onStartObserving.forEach { it() }

  /** JS removed its last listener. */
  fun stopObserving() = onStopObserving.forEach { it() }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
  val constants = mutableMapOf<String, Any?>()
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionDefinition>()
  val views = mutableListOf<ViewDefinition<*>>()
  val onStartObserving = mutableListOf<() -> Unit>()
  val onStopObserving = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants.putAll(pairs)
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun add(function: FunctionDefinition) {
    functions[function.name] = function
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(FunctionDefinition(name, emptyList()) { body() })

  // Functions with parameters are member extensions, so that a lambda without parameters picks
  // the plain member first.
  inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  /**
   * Runs its body synchronously on the caller's thread, just like Function; Expo runs an
   * AsyncFunction on a background queue and resolves a JS promise with its result.
   */
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(FunctionDefinition(name, emptyList()) { body() })

  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  /**
   * Two arguments is the most any function takes in this stub, and one for Function; Expo's
   * builders accept more parameters.
   */
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving.add(body)
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving.add(body)
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views.add(ViewDefinitionBuilder(viewClass.java).apply(body).build())
  }

  fun build() = ModuleDefinitionData(
    name, constants, events, functions, views, onStartObserving, onStopObserving,
  )
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
