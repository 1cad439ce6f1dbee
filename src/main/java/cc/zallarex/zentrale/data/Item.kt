/*
 * Describes one row of a summary, with flags derived from the due date and priority.
 */
package cc.zallarex.zentrale.data

/** Ein Eintrag der Zusammenfassung. */
data class Item(
    val key: String,
    val title: String,
    val sub: String,
    val due: String,
    val done: Boolean,
    val cc: Boolean,
    val tag: String,
    val color: Long,
    val idea: Boolean,
    val pinned: Boolean,
    val updated: Long,
    val prio: String = "",        // wichtigkeit: "hoch" | "mittel" | "niedrig" | ""
    val cluster: String = "",
    val score: Double = 0.0
) {
    /**
     * Urgent means Views.urgency rates the due string at 3 or higher and the item is still open.
     */
    val urgent get() = Views.urgency(due) >= 3 && !done
    val important get() = prio == "hoch"
}
