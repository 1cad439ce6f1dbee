/*
 * Day-to-day edits to the shared Store state, for local entries, projects and CC tasks. Every
 * change goes through Store.update and replaces lists with copies rather than mutating them. CC
 * actions first update the local state, then append Op records to the ops queue and call Sync.now.
 * New CC tasks get their id from nextTemp, and later ops in the same call refer to that id.
 */
package cc.zallarex.zentrale.data

import android.content.Context
import org.json.JSONObject

/** Alltags-Aktionen auf dem Store: lokale Einträge, Projekte und CC-Aufgaben.
 *  CC-Aktionen legen zusätzlich Ops an und stoßen den Sync an. */
object Actions {

    // ── Erfassen ────────────────────────────────────────────
    /** Erste nicht-leere Zeile = Titel, Rest = Beschreibung. */
    fun split(text: String): Pair<String, String> {
        // Example: "\n\nBuy milk\n2 liters\n" gives the title "Buy milk" and the description "2
        // liters". Blank lines between later lines are kept in the description.
        val lines = text.trim().lines()
        val t = lines.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val d = lines.dropWhile { it.isBlank() }.drop(1).joinToString("\n").trim()
        return t to d
    }

    /** target: "cc" (→ CC-Aufgabe), "neues-projekt", "ideen", "eingang" oder eine Projekt-ID.
     *  Gibt das Ziel zurück (bei neuem Projekt dessen ID, ohne Projekt "eingang"). */
    fun capture(
        ctx: Context,
        text: String,
        target: String,
        idea: Boolean,
        due: String = "",
        prio: String = ""
    ): String {
        val (t, d) = split(text)
        // If no line has text, nothing is stored and the target is returned unchanged.
        if (t.isBlank()) return target
        if (target == "cc") { ccCreate(ctx, t, d, idea, due, prio); return "cc" }
        // „Neues Projekt": die erste Zeile wird der Projektname, aus dem Rest wird
        // ein erster Eintrag in diesem Projekt.
        if (target == "neues-projekt") {
            // Returns "eingang" when no project was created.
            val project = addProject(t) ?: return "eingang"
            // The rest is split again: its first non-blank line titles the entry and the remaining
            // lines become its notes. This entry is never marked as an idea.
            val (firstTitle, firstNotes) = split(d)
            if (firstTitle.isNotBlank()) Store.update {
                it.copy(entries = listOf(Entry(title = firstTitle, notes = firstNotes, project = project.id, due = due, prio = prio)) + it.entries)
            }
            return project.id
        }
        // "ideen" files the entry into "eingang" with idea forced to true, yet the returned value
        // is still "ideen".
        val p = if (target == "ideen") "eingang" else target
        Store.update {
            // New entries are prepended, so the newest entry comes first.
            it.copy(entries = listOf(Entry(title = t, notes = d, project = p, idea = idea || target == "ideen", due = due, prio = prio)) + it.entries)
        }
        return target
    }

    /** Kommentar an einen lokalen Eintrag anhängen. */
    fun addComment(id: String, text: String) {
        if (text.isBlank()) return
        Store.update { st ->
            st.copy(entries = st.entries.map { e ->
                if (e.id != id) e
                else e.copy(updated = System.currentTimeMillis(), comments = e.comments + Note(text.trim()))
            })
        }
    }

    fun saveEntry(e: Entry) {
        Store.update { st ->
            st.copy(entries = st.entries.map { if (it.id == e.id) e.copy(updated = System.currentTimeMillis()) else it })
        }
    }

    fun toggleEntry(id: String) {
        Store.update { st ->
            st.copy(entries = st.entries.map {
                // doneAt is derived from the old done flag. An entry that was done is reset to 0;
                // an open one gets the current time.
                if (it.id == id) it.copy(done = !it.done, updated = System.currentTimeMillis(), doneAt = if (it.done) 0L else System.currentTimeMillis()) else it
            })
        }
    }

    fun deleteEntry(id: String) {
        Store.update { st -> st.copy(entries = st.entries.filterNot { it.id == id }) }
    }

    fun clearDone() {
        Store.update { st -> st.copy(entries = st.entries.filterNot { it.done }) }
    }

    /** Neues Projekt mit Farbe aus fester Palette; null bei leerem Namen. */
    fun addProject(name: String): Project? {
        if (name.isBlank()) return null
        val palette = listOf(0xFF2F5847L, 0xFF6B3A4BL, 0xFF33507AL, 0xFF7A6A3AL, 0xFF4F6B5DL, 0xFF8C5A3CL, 0xFF3F4F63L)
        // The colour cycles with the number of existing projects. With 8 projects, 8 % 7 = 1 picks
        // the second colour. The name is trimmed and capped at 40 characters.
        val project = Project(name = name.trim().take(40), color = palette[Store.now.projects.size % palette.size])
        Store.update { it.copy(projects = it.projects + project) }
        return project
    }

    fun renameProject(id: String, name: String) {
        // The new name is stored as given, without the trimming and length cap that addProject
        // applies.
        Store.update { st -> st.copy(projects = st.projects.map { if (it.id == id) it.copy(name = name) else it }) }
    }

    /** Projekt löschen — seine Einträge werden zurück in den Eingang verschoben. */
    fun deleteProject(id: String) {
        Store.update { st ->
            st.copy(
                projects = st.projects.filterNot { it.id == id },
                entries = st.entries.map { if (it.project == id) it.copy(project = "eingang") else it }
            )
        }
    }

    fun setCardCircleAutoCheck(on: Boolean) {
        Store.update { it.copy(cardcircle = it.cardcircle.copy(autoCheck = on)) }
    }

    // ── CC-Aufgaben ─────────────────────────────────────────
    private fun queue(ctx: Context, op: Op, change: (AppState) -> AppState = { it }) {
        // The local change and the queued op land in one update. Sync.now runs afterwards, so it
        // already sees the op.
        Store.update { st -> change(st).copy(ops = st.ops + op) }
        Sync.now(ctx)
    }

    fun ccCreate(ctx: Context, title0: String, notes: String, idea: Boolean, due: String = "", prio: String = "") {
        // Example: "a" becomes "a …". Titles longer than 160 characters are cut.
        val title = if (title0.length < 2) "$title0 …" else title0.take(160) // zu kurze Titel werden aufgefüllt
        val st = Store.now
        // The same temp value is the local task id, the "_temp" field and the comment op's id.
        // Decrementing nextTemp gives the next creation a different value.
        val temp = st.nextTemp
        val owner = st.me
        val payload = JSONObject()
            .put("title", title)
            .put("kind", if (idea) "idea" else "task")
            .put("status", if (idea) "idee" else "offen")
            .put("_temp", temp)
        // Besitzer nur mitgeben, wenn „wer bin ich" gesetzt und als Person bekannt ist.
        if (owner.isNotBlank() && owner in st.people.map { it.key }) payload.put("owner", owner)
        if (due.isNotBlank()) payload.put("due", due)
        if (prio.isNotBlank()) payload.put("prio", prio)
        val task = CcTask(id = temp, title = title, kind = if (idea) "idea" else "task",
            status = if (idea) "idee" else "offen", owner = owner, due = due, prio = prio)
        val ops = mutableListOf(Op(action = "pm_save", body = payload))
        if (notes.isNotBlank())
            // The comment op is queued after pm_save, and the notes are capped at 2000 characters.
            ops.add(Op(action = "pm_comment_add", body = JSONObject().put("id", temp).put("text", notes.take(2000))))
        Store.update {
            it.copy(cc = listOf(task) + it.cc, ops = it.ops + ops, nextTemp = temp - 1)
        }
        Sync.now(ctx)
    }

    fun ccStatus(ctx: Context, id: Int, status: String) {
        queue(ctx, Op(action = "pm_move", body = JSONObject().put("id", id).put("status", status))) { st ->
            st.copy(cc = st.cc.map { if (it.id == id) it.copy(status = status, doneAt = if (status == "erledigt") "jetzt" else "") else it })
        }
    }

    fun ccToggle(ctx: Context, id: Int) {
        val t = Store.now.cc.firstOrNull { it.id == id } ?: return
        // A done idea returns to "idee" and a done task to "offen". Anything not done becomes
        // "erledigt".
        val status = if (t.done) (if (t.kind == "idea") "idee" else "offen") else "erledigt"
        ccStatus(ctx, id, status)
    }

    fun ccSave(ctx: Context, id: Int, title: String? = null, due: String? = null, prio: String? = null) {
        // A null argument is left out of the payload and keeps the local field. An empty string is
        // sent and stored.
        val payload = JSONObject().put("id", id)
        if (title != null) payload.put("title", title.take(160))
        if (due != null) payload.put("due", due)
        if (prio != null) payload.put("prio", prio)
        queue(ctx, Op(action = "pm_save", body = payload)) { st ->
            st.copy(cc = st.cc.map {
                if (it.id != id) it else it.copy(title = title ?: it.title, due = due ?: it.due, prio = prio ?: it.prio)
            })
        }
    }

    fun ccComment(ctx: Context, id: Int, text: String) {
        if (text.isBlank()) return
        // Locally, comments is only a counter, so it is incremented instead of the text being
        // stored.
        queue(ctx, Op(action = "pm_comment_add", body = JSONObject().put("id", id).put("text", text.trim().take(2000)))) { st ->
            st.copy(cc = st.cc.map { if (it.id == id) it.copy(comments = it.comments + 1) else it })
        }
    }

    /** Lokaler Eintrag → CC-Aufgabe (Notizen + Kommentare als Beschreibung); danach lokal gelöscht. */
    fun toCc(ctx: Context, e: Entry) {
        // Example: notes "A" with comments "" and "B" give "A\n\nB"; blank parts are dropped.
        val desc = (listOf(e.notes) + e.comments.map { it.text }).filter { it.isNotBlank() }.joinToString("\n\n")
        ccCreate(ctx, e.title, desc, e.idea, e.due, e.prio)
        // The local entry is removed right after the CC task and its ops are queued.
        deleteEntry(e.id)
    }

    // ── Erledigt umschalten per Schlüssel ("L:" lokal, "C:" CC) ─
    fun toggleKeyFromUi(ctx: Context, key: String) = toggleKey(ctx, key)

    fun toggleKey(ctx: Context, key: String) {
        when {
            // "L:abc" toggles local entry "abc" and "C:12" toggles CC task 12. A non-numeric CC id
            // or an unknown prefix does nothing.
            key.startsWith("L:") -> toggleEntry(key.substring(2))
            key.startsWith("C:") -> key.substring(2).toIntOrNull()?.let { ccToggle(ctx, it) }
        }
    }
}
