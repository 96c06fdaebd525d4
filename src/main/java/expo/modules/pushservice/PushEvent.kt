/*
 * Two event kinds: show or update an item, or close one.
 */
package expo.modules.pushservice

sealed class PushEvent {
  data class Show(val frameId: Long, val item: PushItem, val isUpdate: Boolean) : PushEvent()
  data class Close(val frameId: Long, val recipientId: Long) : PushEvent()
}
