/*
 * Holds one task or idea and converts it to and from JSON. of() reads exactly the keys that json()
 * writes, including the short "cn" for the comment count and "done_at".
 */
package cc.zallarex.zentrale.data

import org.json.JSONObject

// Eine Aufgabe oder Idee aus der Zentrale.
data class CcTask(
    val id: Int,
    val title: String,
    val kind: String = "task",
    val status: String = "offen",
    val owner: String = "",
    val team: String = "",
    val due: String = "",          // ISO: YYYY-MM-DD
    val prio: String = "",
    val goal: String = "",
    val comments: Int = 0,
    val parent: Int = 0,           // 0 = kein Unter-Auftrag
    val doneAt: String = "",      // ISO-Datum, wann abgehakt (leer = offen)
    val area: String = "",        // Bereich
) {
    /**
     * done is true only for status "erledigt". isIdea is true if either kind or status marks an
     * idea, so an item with kind "task" and status "idee" still counts as an idea.
     */
    val done get() = status == "erledigt"
    val isIdea get() = kind == "idea" || status == "idee"

    // Gegenstück zu of(); "cn" = Anzahl Kommentare.
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("kind", kind).put("status", status)
        .put("owner", owner).put("team", team).put("due", due).put("prio", prio)
        .put("goal", goal).put("cn", comments).put("parent", parent).put("done_at", doneAt).put("area", area)

    companion object {
        // Only id is required, and getInt throws if it is missing or not a number. Every other
        // field falls back to its default, an empty string or 0, so a partial object still parses.
        fun of(o: JSONObject) = CcTask(
            id = o.getInt("id"),
            title = o.optString("title"),
            kind = o.optString("kind", "task"),
            status = o.optString("status", "offen"),
            owner = o.optString("owner"),
            team = o.optString("team"),
            due = o.optString("due"),
            prio = o.optString("prio"),
            goal = o.optString("goal"),
            comments = o.optInt("cn"),
            parent = o.optInt("parent"),
            doneAt = o.optString("done_at"),
            area = o.optString("area"),
        )
    }
}
