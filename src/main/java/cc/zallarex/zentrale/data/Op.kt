/*
 * Represents one queued change as an action name plus a JSON body, and converts it to and from
 * JSON.
 */
package cc.zallarex.zentrale.data

import org.json.JSONObject
import java.util.UUID

/** Eine Änderung: Aktion plus JSON-Body, über die id identifiziert. */
data class Op(
    val id: String = UUID.randomUUID().toString(),
    val action: String,
    val body: JSONObject,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("action", action).put("body", body)
    companion object {
        // All three keys are required, because getString and getJSONObject throw when one is
        // missing.
        fun of(o: JSONObject) = Op(o.getString("id"), o.getString("action"), o.getJSONObject("body"))
    }
}
