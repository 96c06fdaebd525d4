/*
 * Value of one parsed frame: numeric id, optional type and payload.
 */
package expo.modules.pushservice

import org.json.JSONObject

data class Frame(val id: Long, val type: String?, val payload: JSONObject?)
