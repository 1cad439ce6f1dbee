/*
 * Shows the full-screen editor for one task and picks a local entry or a CC task from the prefix
 * of the navigation key. Both editors read their task from Store.state and recompose whenever it
 * changes. Typed title, notes and comment text live in local state keyed on the id, so store
 * updates never overwrite half-typed input. The local editor saves through Actions.saveEntry,
 * after a pause in typing and at once when leaving, and it saves pending text before every other
 * action. The CC editor sends each change through the Actions.cc calls and loads its notes
 * separately through Sync.comments.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.CC_STATUS
import cc.zallarex.zentrale.data.Comment
import cc.zallarex.zentrale.data.Dates
import cc.zallarex.zentrale.data.Entry
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Sync
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// Geteilter Editor für lokale Aufgaben und CardCircle-Aufgaben.

@Composable
fun EditorScreen(key: String, onBack: () -> Unit) {
    // The key is a prefix plus an id. "L:" carries a local string id, and "C:" carries a numeric
    // id, where text that is not a number becomes 0. Any other key leaves at once. onBack runs
    // inside LaunchedEffect so that it fires once after composition and not during it.
    when {
        key.startsWith("L:") -> LocalEditor(key.substring(2), onBack)
        key.startsWith("C:") -> CcEditor(key.substring(2).toIntOrNull() ?: 0, onBack)
        else -> LaunchedEffect(Unit) { onBack() }
    }
}

/**
 * The trailing slot holds screen-specific actions such as delete or open.
 */
@Composable
private fun TopBar(onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GhostButton("‹ Fertig", onClick = onBack)
        // The weighted spacer takes all free width, which pushes the trailing content to the right
        // edge.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

@Composable
private fun LocalEditor(id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val state by Store.state.collectAsState()
    // The entry is looked up again on every recomposition, so chips and flags always show the
    // stored values.
    val entry = state.entries.firstOrNull { it.id == id }
    if (entry == null) {
        // Aufgabe existiert nicht mehr (gelöscht) → zurück.
        LaunchedEffect(Unit) { onBack() }
        // The early return skips all remember calls below for this pass. The effect has already
        // been scheduled to leave the screen.
        return
    }
    // These are seeded from the entry only once per id. Later store emissions do not reset text
    // the user is typing.
    val title = remember(id) { mutableStateOf(entry.title) }
    val notes = remember(id) { mutableStateOf(entry.notes) }
    var comment by remember(id) { mutableStateOf("") }
    var showDue by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    // The hand-over button below appears only when a non-blank token exists. This is checked once
    // while the editor stays composed.
    val ccAvailable = remember { Secure(context).token.isNotBlank() }

    // persist always compares against Store.now and not the snapshot captured at composition, so a
    // save made elsewhere in the meantime is not overwritten by stale fields. A blank title falls
    // back to the stored one: typing "   " keeps the old title. When title and notes both match
    // the store, nothing is written.
    fun persist() {
        val cur = Store.now.entries.firstOrNull { it.id == id } ?: return
        val t = title.value.trim().ifBlank { cur.title }
        if (t == cur.title && notes.value == cur.notes) return
        Actions.saveEntry(cur.copy(title = t, notes = notes.value))
    }

    // Beim Tippen entprellt speichern; beim Verlassen und auf Zurück sofort.
    LaunchedEffect(title.value, notes.value) {
        // The effect restarts on every keystroke, so this delay is cancelled until 700 ms pass
        // without a change to title or notes. Only then does persist run.
        delay(700)
        persist()
    }
    // onDispose covers leaving by any route, including navigation that bypasses the back handlers,
    // so the last edit is still saved.
    DisposableEffect(id) { onDispose { persist() } }
    // This intercepts system back so pending text is saved before the screen closes.
    BackHandler { persist(); onBack() }

    // Saving the typed text first means the entry read back from Store.now already carries the
    // current title and notes. mutate then changes only its own field on top of that.
    fun change(mutate: (Entry) -> Entry) {
        persist()
        Store.now.entries.firstOrNull { it.id == id }
            ?.let { Actions.saveEntry(mutate(it)) }
    }

    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding().imePadding()) {
        TopBar(onBack = { persist(); onBack() }) {
            Text(
                if (askDelete) "Wirklich löschen?" else "Löschen",
                color = if (askDelete) rec else muted,
                fontSize = 16.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // Deleting takes two taps. The first tap only arms askDelete and turns the
                        // label red. The second tap deletes and leaves. Once armed, the state
                        // stays set while this editor is shown.
                        if (askDelete) { Actions.deleteEntry(id); onBack() } else askDelete = true
                    }.padding(12.dp)
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)
        ) {
            // Titel — wichtig zuerst.
            Field(
                title.value, { title.value = it.replace("\n", " ") }, "Titel",
                Modifier.fillMaxWidth(), fontSize = 28, bold = true, single = true
            )
            Spacer(Modifier.height(16.dp))

            // Projekt als Auswahl.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // "eingang" is the fixed project id behind the "Eingang" chip, which always comes
                // before the stored projects.
                Chip("Eingang", entry.project == "eingang") { change { it.copy(project = "eingang") } }
                state.projects.forEach { p ->
                    Chip(p.name, entry.project == p.id, Color(p.color)) {
                        change { it.copy(project = p.id) }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                Chip(
                    if (entry.due.isBlank()) "📅 Fällig …" else "📅 " + Dates.label(entry.due),
                    entry.due.isNotBlank()
                ) { showDue = true }
                // The quick date chips toggle. Tapping "Heute" while the due date already equals
                // quickDue("heute") clears it to "", and any other due date is replaced.
                Chip("Heute", entry.due == quickDue("heute")) {
                    change { it.copy(due = if (it.due == quickDue("heute")) "" else quickDue("heute")) }
                }
                Chip("Morgen", entry.due == quickDue("morgen")) {
                    change { it.copy(due = if (it.due == quickDue("morgen")) "" else quickDue("morgen")) }
                }
                // Pinned and idea flip independently of each other and of the due date.
                Chip("📌 Im Blick", entry.pinned, brass) { change { it.copy(pinned = !it.pinned) } }
                Chip("💡 Idee", entry.idea, brass) { change { it.copy(idea = !it.idea) } }
            }
            Spacer(Modifier.height(8.dp))
            PrioChips(entry.prio) { p -> change { it.copy(prio = p) } }

            Spacer(Modifier.height(18.dp))
            Field(
                notes.value, { notes.value = it },
                "Gedanken, Details, nächste Schritte …",
                Modifier.fillMaxWidth(), fontSize = 19, minLines = 8
            )
            Spacer(Modifier.height(10.dp))
            // Spoken text is merged into the notes through appendSpoken. The debounced effect then
            // saves it like typed text.
            VoiceButton({ notes.value = appendSpoken(notes.value, it) })

            Spacer(Modifier.height(22.dp))
            Text("Kommentare", color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(paper)
                    .border(1.dp, line, RoundedCornerShape(22.dp)).padding(16.dp)
            ) {
                Field(
                    comment, { comment = it }, "Stand, Zwischenschritt, Gedanke dazu …",
                    Modifier.fillMaxWidth(), fontSize = 18, minLines = 3
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceButton({ comment = appendSpoken(comment, it) })
                    Spacer(Modifier.weight(1f))
                    BigButton("Hinzufügen") {
                        if (comment.isNotBlank()) {
                            // addComment writes the entry on its own, so unsaved title or notes
                            // edits are saved first.
                            persist() // Änderungen am Text dürfen nicht verlorengehen
                            Actions.addComment(id, comment)
                            comment = ""
                        }
                    }
                }
            }
            // asReversed is a reversed view and does not copy, so the last comment in the stored
            // list is drawn at the top.
            entry.comments.asReversed().forEach { c ->
                Column(
                    Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(18.dp))
                        .background(paper).padding(14.dp)
                ) {
                    // c.at is epoch milliseconds here, formatted by stamp.
                    Text(stamp(c.at), color = muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(c.text, color = ink, fontSize = 17.sp, lineHeight = 24.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }

            Spacer(Modifier.height(24.dp))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            BigButton(
                if (entry.done) "Wieder öffnen" else "Erledigt ✓",
                Modifier.weight(1f)
            ) { persist(); Actions.toggleEntry(id); if (!entry.done) onBack() }
            if (ccAvailable) {
                GhostButton("→ CardCircle", color = ccPink) {
                    persist()
                    // The entry is read again after persist, so the copy handed to toCc includes
                    // the latest typed text.
                    Store.now.entries.firstOrNull { it.id == id }
                        ?.let { Actions.toCc(context, it) }
                    onBack()
                }
            }
        }
    }

    // A date chosen in the dialog goes through change, so pending text is saved first as well.
    if (showDue) DueDialog(
        entry.due,
        { d -> change { it.copy(due = d) } },
        { showDue = false }
    )
}

@Composable
private fun CcEditor(id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val state by Store.state.collectAsState()
    val task = state.cc.firstOrNull { it.id == id }
    // When the task is gone from state.cc, only a top bar and a message are shown. BackHandler is
    // still registered so system back leaves the screen.
    if (task == null) {
        Column(Modifier.fillMaxSize().background(cream).statusBarsPadding()) {
            TopBar(onBack = onBack)
            Text(
                "Diese Aufgabe wurde gerade übertragen oder ist nicht mehr im Projektplan.",
                color = muted, fontSize = 17.sp, modifier = Modifier.padding(22.dp)
            )
        }
        BackHandler { onBack() }
        return
    }
    val title = remember(id) { mutableStateOf(task.title) }
    var comment by remember(id) { mutableStateOf("") }
    // null means the notes have not loaded yet. An empty list means loading finished with no notes
    // or failed.
    var comments by remember(id) { mutableStateOf<List<Comment>?>(null) }
    var loadErr by remember { mutableStateOf("") }
    var showDue by remember { mutableStateOf(false) }
    // refreshTick is the effect key that triggers a reload of the notes. It is 0 only for the
    // first load.
    var refreshTick by remember { mutableStateOf(0) }

    // The title is sent only when the trimmed text has at least two characters and differs from
    // the task's current title. A single "A" is never saved. Unlike the local editor, there is no
    // debounce: the title is saved only when leaving.
    fun saveTitle() {
        val t = title.value.trim()
        if (t.length >= 2 && t != task.title) Actions.ccSave(context, id, title = t)
    }

    // Notizen laden; nach dem Hinzufügen verzögert neu laden.
    LaunchedEffect(id, refreshTick) {
        // The first load runs at once. Reloads after adding a note wait 2500 ms before fetching.
        if (refreshTick > 0) delay(2500)
        // A failure keeps any notes already shown and only sets the message. When nothing has
        // loaded yet, the list becomes empty so the loading text goes away.
        runCatching { Sync.comments(context, id) }
            .onSuccess { comments = it; loadErr = "" }
            .onFailure { loadErr = "Notizen gerade nicht ladbar (offline?)"; if (comments == null) comments = emptyList() }
    }
    BackHandler { saveTitle(); onBack() }

    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding().imePadding()) {
        TopBar(onBack = { saveTitle(); onBack() }) {
            // The button appears only for positive ids. FLAG_ACTIVITY_NEW_TASK lets the view
            // intent start from a plain Context.
            if (id > 0) GhostButton("Im Admin", color = ccPink) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://projektplan.example/app/#/aptask/$id"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)
        ) {
            Text("CardCircle · Projektplan", color = ccPink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Field(
                title.value, { title.value = it.replace("\n", " ") }, "Titel",
                Modifier.fillMaxWidth(), fontSize = 27, bold = true, single = true
            )
            // Faktenzeile: Zuständigkeit, Team und Wichtigkeit zur Info.
            val meta = buildList {
                if (task.owner.isNotBlank())
                    // When the owner is the current user, the owner shows as "ich". Otherwise the
                    // owner id is resolved through state.personName.
                    add("Wer: " + if (task.owner == state.me) "ich" else state.personName(task.owner))
                if (task.team.isNotBlank()) add("Team: " + state.teamName(task.team))
                if (task.prio.isNotBlank()) add("Wichtigkeit: " + task.prio)
            }
            if (meta.isNotEmpty()) Text(
                meta.joinToString(" · "), color = muted, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp)
            )
            if (task.goal.isNotBlank())
                Text("Ziel: ${task.goal}", color = ink, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))

            Spacer(Modifier.height(16.dp))
            // Status-Auswahl, ein Antippen setzt ihn.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Each CC_STATUS pair holds a stored key and a label. A tap sends the key, and the
                // highlight follows task.status from the store, not the tap.
                CC_STATUS.forEach { (k, l) ->
                    Chip(l, task.status == k, ccPink) { Actions.ccStatus(context, id, k) }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // For a due date laid out as yyyy-MM-dd, the label adds day and month as
                // "(dd.MM.)" after the relative text from Dates.label.
                Chip(
                    if (task.due.isBlank()) "📅 Fällig …"
                    else "📅 " + Dates.label(task.due) + " (" + task.due.substring(8) + "." + task.due.substring(5, 7) + ".)",
                    task.due.isNotBlank(), ccNavy
                ) { showDue = true }
                // Unlike the local chips, these quick chips only set a date and never clear it. A
                // third option, "woche", is offered here.
                Chip("Heute", task.due == quickDue("heute"), ccNavy) {
                    Actions.ccSave(context, id, due = quickDue("heute"))
                }
                Chip("Morgen", task.due == quickDue("morgen"), ccNavy) {
                    Actions.ccSave(context, id, due = quickDue("morgen"))
                }
                Chip("Nächste Woche", task.due == quickDue("woche"), ccNavy) {
                    Actions.ccSave(context, id, due = quickDue("woche"))
                }
            }
            Spacer(Modifier.height(8.dp))
            PrioChips(task.prio, ccNavy) { p -> Actions.ccSave(context, id, prio = p) }

            Spacer(Modifier.height(20.dp))
            // Notizen = Kommentare der Aufgabe im Projektplan.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(paper)
                    .border(1.5.dp, line, RoundedCornerShape(24.dp)).padding(18.dp)
            ) {
                Field(
                    comment, { comment = it }, "Gedanke dazu … landet als Notiz im Projektplan",
                    Modifier.fillMaxWidth(), fontSize = 19, minLines = 5
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceButton({ comment = appendSpoken(comment, it) })
                    Spacer(Modifier.weight(1f))
                    BigButton("Notiz hinzufügen", color = ccPink) {
                        if (comment.isNotBlank()) {
                            val t = comment.trim()
                            Actions.ccComment(context, id, t)
                            // The new note shows at once as a local entry with author "ich" and an
                            // empty time, so its header shows only the author. Incrementing
                            // refreshTick then reloads the real list after the delay and replaces
                            // this entry.
                            comments = (comments ?: emptyList()) + Comment("ich", t, "")
                            comment = ""
                            refreshTick++
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // The error text appears above whatever notes are still known from an earlier load.
            if (loadErr.isNotBlank())
                Text(loadErr, color = brass, fontSize = 14.sp)
            val list = comments
            if (list == null) Text("Notizen werden geladen …", color = muted, fontSize = 15.sp)
            else if (list.isEmpty() && loadErr.isBlank())
                Text("Noch keine Notizen.", color = muted, fontSize = 15.sp)
            (list ?: emptyList()).asReversed().forEach { c ->
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(18.dp))
                        .background(paper).padding(14.dp)
                ) {
                    Text(
                        c.author + (if (c.at.isNotBlank()) " · " + formatAt(c.at) else ""),
                        color = muted, fontSize = 13.sp, fontWeight = FontWeight.Medium
                    )
                    Text(c.text, color = ink, fontSize = 17.sp, lineHeight = 24.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }

            // navigationBarsPadding on the last spacer keeps the final note clear of the
            // navigation bar, since this screen has no bottom button row.
            Spacer(Modifier.height(24.dp).navigationBarsPadding())
        }
    }
    if (showDue) DueDialog(task.due, { d -> Actions.ccSave(context, id, due = d) }, { showDue = false })
}

/**
 * Parses an ISO offset timestamp, shifts it to the device's zone and formats it as day, month and
 * 24-hour time. Any parse failure yields "", which then shows as no time.
 */
private fun formatAt(at: String): String = runCatching {
    val d = OffsetDateTime.parse(at)
    d.atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d.M. HH:mm"))
}.getOrDefault("")

/**
 * Formats epoch milliseconds in the same "d.M. HH:mm" layout as formatAt. SimpleDateFormat uses
 * the default time zone, and a new formatter is created on each call.
 */
private fun stamp(at: Long): String =
    SimpleDateFormat("d.M. HH:mm", Locale.GERMANY).format(Date(at))
