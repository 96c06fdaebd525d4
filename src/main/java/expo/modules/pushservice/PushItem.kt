/*
 * Holds one push item's data; only urgent, title, body and version are non-nullable.
 */
package expo.modules.pushservice

data class PushItem(
  val version: Int,
  val recipientId: Long?,
  val itemId: Long?,
  val kind: String?,
  val urgent: Boolean,
  val title: String,
  val body: String,
  val deadline: String?,
  val resModel: String?,
  val resId: Long?,
)
