// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.records

/** A JS object converted to a class: its [Field] properties take the object's keys. */
interface Record

/** Marks a [Record] property filled from the JS key [key], or from the property's name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
