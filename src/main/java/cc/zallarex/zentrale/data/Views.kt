/*
 * Views turns local entries and CardCircle tasks into one Item type with a ranking score, then
 * filters, sorts, groups and counts those items for each screen. The score adds weighted urgency
 * from the days left, importance from the priority, and a bonus for pinned items. all() and
 * project() build the lists, and next(), count() and tileFor() reuse them, so any change to
 * filtering or scoring reaches every screen.
 */
package cc.zallarex.zentrale.data

/** Woher ein Element stammt. `L:<id>` lokal, `C:<id>` CardCircle. */
object Views {

    const val CC_COLOR = 0xFFEE4599
    const val IDEA_COLOR = 0xFFB08D57
    const val INBOX_COLOR = 0xFF8A8275

    /**
     * Ties on score go to the earlier due string, and a blank due becomes "9999" so it sorts after
     * dated items. The last tiebreak puts the most recently updated first.
     */
    private val byScore = compareByDescending<Item> { it.score }
        .thenBy { it.due.ifBlank { "9999" } }
        .thenByDescending { it.updated }

    fun urgency(due: String): Double {
        // With no days-left value the result is 0.5, which ranks undated items below every dated
        // one.
        val d = Dates.daysLeft(due) ?: return 0.5
        return when {
            d < 0  -> 4.0     // überfällig
            d == 0L -> 3.5    // heute
            d <= 3 -> 3.0     // nächste 3 Tage
            d <= 7 -> 2.0
            d <= 14 -> 1.5
            else -> 1.0
        }
    }

    /**
     * Blank or unknown priorities get 1.5, between niedrig and mittel.
     */
    fun importance(prio: String): Double = when (prio) {
        "hoch" -> 3.0
        "mittel" -> 2.0
        "niedrig" -> 1.0
        else -> 1.5
    }

    /**
     * Example: due today with hoch and pinned gives 3.5*1.2 + 3.0 + 1.0 = 8.2. Undated with an
     * unknown priority and not pinned gives 0.6 + 1.5 = 2.1.
     */
    private fun score(due: String, prio: String, pinned: Boolean): Double =
        urgency(due) * 1.2 + importance(prio) + (if (pinned) 1.0 else 0.0)

    /**
     * meta joins the first non-blank notes line and the comment count. cluster holds the project
     * name, while project stays empty.
     */
    fun local(s: AppState, e: Entry) = Item(
        key = "L:${e.id}",
        title = e.title,
        sub = listOfNotNull(
            e.notes.lineSequence().firstOrNull { it.isNotBlank() },
            if (e.comments.isEmpty()) null
            else "${e.comments.size} Kommentar${if (e.comments.size == 1) "" else "e"}",
        ).joinToString(" · "),
        due = e.due,
        done = e.done,
        cc = false,
        cluster = s.projectName(e.project),
        color = s.projects.find { it.id == e.project }?.color ?: INBOX_COLOR,
        idea = e.idea,
        pinned = e.pinned,
        updated = e.updated,
        prio = e.prio,
        tag = "",
        score = score(e.due, e.prio, e.pinned),
    )

    /** Nur bekannte Prioritäten werden durchgereicht, sonst leer. */
    fun ccPrio(p: String): String = when (p) { "hoch", "mittel", "niedrig" -> p; else -> "" }

    /** Cluster: nach Team, sonst nach Bereich, sonst „Sonstiges". */
    fun cluster(s: AppState, t: CcTask): String {
        if (t.team.isNotBlank()) {
            return s.teamName(t.team)
        }
        if (t.area.isNotBlank()) {
            return t.area
        }
        return "Sonstiges"
    }

    /** Wandelt eine CardCircle-Aufgabe in ein Element; gruppiert wird über `cluster`. */
    fun cc(s: AppState, t: CcTask): Item {
        // No name is shown when the owner is blank or the current user, and the owner "team" is
        // shown as "Team".
        val who = if (t.owner.isBlank() || t.owner == s.me) ""
        else if (t.owner == "team") "Team" else s.personName(t.owner)
        // Open and done statuses add no text, and a negative id adds the "wartet auf Netz" note.
        val meta = listOfNotNull(
            if (t.status == "offen" || t.status == "erledigt") null else ccStatusName(t.status),
            who.ifBlank { null },
            if (t.comments > 0) "${t.comments} Notiz${if (t.comments == 1) "" else "en"}" else null,
            if (t.id < 0) "wartet auf Netz" else null,
        ).joinToString(" · ")
        // Status "arbeit" sets pinned and also earns the pin bonus in the score. Because updated
        // is 0, done CardCircle items sort last among done items.
        return Item(
            key = "C:${t.id}",
            title = t.title,
            sub = meta,
            due = t.due,
            done = t.done,
            cc = true,
            cluster = cluster(s, t),
            color = CC_COLOR,
            idea = t.isIdea,
            pinned = t.status == "arbeit",
            updated = 0L,
            prio = ccPrio(t.prio),
            tag = cluster(s, t),
            score = score(t.due, ccPrio(t.prio), t.status == "arbeit"),
        )
    }

    /** Alles, das anfasst: offen, sortiert nach Bedarf. */
    fun all(s: AppState): List<Item> {
        // Ideas and done items are dropped from both sources before they are merged and ranked.
        val l = s.entries.filter { !it.idea && !it.done }.map { local(s, it) }
        val c = s.ccVisible().filter { !it.isIdea && !it.done }.map { cc(s, it) }
        return (l + c).sortedWith(byScore)
    }

    /** „Mache jetzt" — die wichtigsten paar. */
    fun next(s: AppState, n: Int = 5): List<Item> = all(s).take(n)

    /** Alles einer gewählten Sicht (F_ALL, F_IDEAS, F_CC oder Projekt-ID). */
    fun project(s: AppState, id: String): Pair<List<Item>, List<Item>> {
        // F_CC keeps ideas, and every other id, F_INBOX included, matches local entries by their
        // project field.
        val all = when (id) {
            F_ALL   -> s.entries.filter  { !it.idea }.map { local(s, it) } +
                       s.ccVisible().filter { !it.isIdea }.map { cc(s, it) }
            F_IDEAS -> s.entries.filter   { it.idea }.map { local(s, it) } +
                       s.ccVisible().filter  { it.isIdea }.map { cc(s, it) }
            F_CC    -> s.ccVisible().map { cc(s, it) }
            else    -> s.entries.filter { it.project == id }.map { local(s, it) }
        }
        // Open items are ranked by byScore, and done items are ordered by newest update.
        return all.filter { !it.done }.sortedWith(byScore) to all.filter { it.done }.sortedByDescending { it.updated }
    }

    /** Offene Einträge nach ihrem Cluster-Feld gruppiert, die Gruppen
     *  absteigend nach ihrem höchsten Score sortiert. */
    fun clusters(open: List<Item>): List<Pair<String, List<Item>>> =
        open.groupBy { it.cluster.ifBlank { "Sonstiges" } }
            .toList()
            .sortedByDescending { (_, items) -> items.maxOf { it.score } }

    private fun tileFor(s: AppState, id: String, name: String, color: Long): Tile {
        // Only the open list matters here: the tile shows how many items are open and how many of
        // them are urgent.
        val (open, _) = project(s, id)
        return Tile(id, name, color, open.size, open.count { it.urgent })
    }

    fun tiles(s: AppState, withCc: Boolean): List<Tile> = buildList {
        s.projects.forEach { p -> add(tileFor(s, p.id, p.name, p.color)) }
        // The CardCircle tile appears when it is requested or when any CardCircle tasks exist.
        if (withCc || s.cc.isNotEmpty()) add(tileFor(s, F_CC, "CardCircle", CC_COLOR))
        add(tileFor(s, F_INBOX, "Eingang", INBOX_COLOR))
        add(tileFor(s, F_IDEAS, "Ideen", IDEA_COLOR))
    }

    /**
     * F_INBOX, F_CC and project ids all get their title from projectName.
     */
    fun title(s: AppState, id: String): String = when (id) {
        F_ALL   -> "Alles"
        F_IDEAS -> "Ideen"
        else    -> s.projectName(id)
    }

    fun color(s: AppState, id: String): Long = when (id) {
        F_INBOX -> INBOX_COLOR
        F_ALL   -> INBOX_COLOR
        F_IDEAS -> IDEA_COLOR
        F_CC    -> CC_COLOR
        else    -> s.projects.find { it.id == id }?.color ?: INBOX_COLOR
    }

    /** Zahl der dringenden Einträge gesamt. */
    fun count(s: AppState): Int = all(s).count { it.urgent }
}
