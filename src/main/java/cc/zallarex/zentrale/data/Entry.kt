/*
 * Holds one entry with its text, project, flags, timestamps and comments, and converts it to and
 * from a JSONObject. json() and of() use the same keys, so an entry survives a round trip.
 */
package cc.zallarex.zentrale.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Ein Eintrag. */
data class Entry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val notes: String = "",
    val project: String = INBOX,
    val idea: Boolean = false,
    val done: Boolean = false,
    val due: String = "",
    val pinned: Boolean = false,
    val created: Long = System.currentTimeMillis(),
    val updated: Long = created,
    val doneAt: Long = 0,
    val prio: String = "",
    val comments: List<Note> = emptyList()
) {
    /**
     * Writes every field, with comments as an array of {text, at} objects, so of() can rebuild an
     * equal entry.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("notes", notes).put("project", project)
        .put("idea", idea).put("done", done).put("due", due).put("pinned", pinned)
        .put("created", created).put("updated", updated).put("doneAt", doneAt).put("prio", prio)
        .put("comments", JSONArray(comments.map { JSONObject().put("text", it.text).put("at", it.at) }))

    companion object {
        // Only id is required, because getString throws if it is missing. Other absent keys fall
        // back to empty strings, false, 0, or INBOX for project, and a missing updated becomes 0
        // rather than created.
        fun of(o: JSONObject): Entry = Entry(
            id = o.getString("id"), title = o.optString("title"), notes = o.optString("notes"),
            project = o.optString("project", INBOX), idea = o.optBoolean("idea"), done = o.optBoolean("done"),
            due = o.optString("due"), pinned = o.optBoolean("pinned"),
            created = o.optLong("created"), updated = o.optLong("updated"),
            doneAt = o.optLong("doneAt"), prio = o.optString("prio"),
            comments = o.optJSONArray("comments").mapObj {
                Note(it.optString("text"), it.optLong("at"))
            }
        )
    }
}
