/*
 * Describes a project with an id, a name and an ARGB color, and converts it to and from JSON.
 */
package cc.zallarex.zentrale.data

import org.json.JSONObject
import java.util.UUID

data class Project(val id: String = UUID.randomUUID().toString().take(8), val name: String, val color: Long = 0xFF2F5847) {
    fun json() = JSONObject().put("id", id).put("name", name).put("color", color)
    /**
     * Only id is required; a missing name becomes an empty string, and a missing color falls back
     * to the constructor default.
     */
    companion object { fun of(o: JSONObject) = Project(o.getString("id"), o.optString("name"), o.optLong("color", 0xFF2F5847)) }
}
