// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** Converts a JS value (null, Boolean, Double, String, Map or List) to the declared [type]. */
fun convertArgument(value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw IllegalArgumentException("Missing value for the non-null type $type")
  }
  val cls = type.classifier as? KClass<*> ?: return value
  return convertTo(value, cls.javaObjectType)
}

/**
 * Converts only records, four number types and URL; Expo also converts enums, Uri and File, which
 * here must already have the target type.
 */
private fun convertTo(value: Any, cls: Class<*>): Any = when {
  Record::class.java.isAssignableFrom(cls) && value is Map<*, *> -> toRecord(value, cls)
  value is Number && cls == java.lang.Double::class.java -> value.toDouble()
  value is Number && cls == java.lang.Integer::class.java -> value.toInt()
  value is Number && cls == java.lang.Long::class.java -> value.toLong()
  value is Number && cls == java.lang.Float::class.java -> value.toFloat()
  value is String && cls == URL::class.java -> URL(value)
  cls.isInstance(value) -> value
  else -> throw IllegalArgumentException(
    "Cannot convert ${value.javaClass.simpleName} to ${cls.simpleName}",
  )
}

private fun toRecord(map: Map<*, *>, cls: Class<*>): Any {
  val record = cls.getDeclaredConstructor().newInstance()
  for (field in cls.declaredFields) {
    val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
    val value = map[key] ?: continue
    field.isAccessible = true
    field.set(record, convertTo(value, field.type.kotlin.javaObjectType))
  }
  return record
}
