/*
 * Builds a card for jotting down a thought that comes from typing, dictation or text shared into
 * the app. The card keeps the text in state alongside a target category, an idea flag, a due value
 * and a priority, and passes them all to Actions.capture when the button is pressed. Store.state
 * supplies the projects shown as target chips and the project name used in the confirmation. After
 * a capture the text, due value and priority reset, a confirmation shows for about 2.2 seconds,
 * focus and keyboard close, and the caller receives the returned target id.
 */
package cc.zallarex.zentrale.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Store
import kotlinx.coroutines.delay

// ─── Das Festhalte-Feld: Text + optionale Felder ───
@Composable
fun CaptureCard(
    showCardCircle: Boolean,
    preset: String? = null,            // ein Projekt als Kontext
    placeholder: String = "Was geht dir durch den Kopf?\n" +
        "Erste Zeile wird der Titel. Oder einfach aufs Mikrofon tippen und reden.",
    focusSignal: Int = 0,              // > 0: Feld fokussieren + Tastatur
    voiceMode: Int = 0,
    sharedText: String = "",           // Empfangenes "Teilen" / Intent
    onShared: () -> Unit = {},         // Empfangenen Text quittieren
    onCaptured: (String) -> Unit = {}, // Ziel-Id des Festgehaltenen
) {
    val ctx = LocalContext.current
    val state by Store.state.collectAsState()
    // These five values use rememberSaveable, so they survive recreation of the activity. The
    // category starts as the preset or "eingang", and the idea flag starts true only when the
    // preset is "ideen".
    var text by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(preset ?: "eingang") }
    var idea by rememberSaveable { mutableStateOf(preset == "ideen") }
    var due by rememberSaveable { mutableStateOf("") }
    var priority by rememberSaveable { mutableStateOf("") }
    // The confirmation text and the recording flag use plain remember, so they start over empty
    // and false after recreation.
    var saved by remember { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }

    // Fokus für das Textfeld.
    val focus = remember { FocusRequester() }
    val kbController = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current

    // focusSignal startet bei 0: erst ab einem Signal > 0 fokussieren und
    // die Tastatur zeigen.
    LaunchedEffect(focusSignal) {
        if (focusSignal > 0) {
            // Waits 250 ms before asking for focus. runCatching absorbs the exception that
            // requestFocus throws while the requester is not yet attached. The effect is keyed on
            // focusSignal, so only a changed value refocuses the field.
            delay(250)
            runCatching { focus.requestFocus() }
            kbController?.show()
        }
    }
    // Geteilter Text wird ans Feld angehängt.
    LaunchedEffect(sharedText) {
        if (sharedText.isNotBlank()) {
            // For example, the text "Einkauf" plus the shared text "Milch" gives "Einkauf\nMilch".
            // onShared lets the caller clear the input. If the same non-blank value arrived again
            // without a change in between, the effect would not run a second time.
            text = if (text.isBlank()) sharedText else "$text\n$sharedText"
            onShared()
        }
    }
    // Each new confirmation restarts this effect and cancels the previous timer. Clearing saved
    // reruns the effect, which then does nothing because the value is blank.
    LaunchedEffect(saved) { if (saved.isNotBlank()) { delay(2200); saved = "" } }

    // Der Festhalten-Knopf in der Farbe des Ziels: CardCircle rosa, sonst Moos.
    val accent = if (category == "cc") ccPink
        else moss

    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(paper)
            // Während der Aufnahme rot und dicker umrandet.
            .border(
                if (recording) 2.dp else 1.5.dp,
                if (recording) rec else line,
                RoundedCornerShape(28.dp),
            )
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 14.dp),
    ) {
        Field(
            text, { text = it },
            if (category == "neues-projekt")
                "Name des neuen Projekts\nDarunter gern schon der erste Gedanke dazu."
            else placeholder,
            Modifier.fillMaxWidth().focusRequester(focus), 21, maxLines = 4,
        )
        Spacer(Modifier.height(12.dp))
        // Diktier-Taste; gesprochener Text wird angehängt.
        VoiceButton({ text = appendSpoken(text, it) }, voiceMode, onActiveChange = { recording = it })
        Spacer(Modifier.height(12.dp))
        // Ziel-Auswahl nur, wenn kein Projekt als Kontext gesetzt ist.
        if (preset == null) {
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Eingang", category == "eingang") {
                    category = "eingang"
                }
                // One chip per project from the store, coloured with Color(p.color) and selected
                // when its id equals category.
                state.projects.forEach { p ->
                    Chip(p.name, category == p.id, Color(p.color)) { category = p.id }
                }
                if (showCardCircle) Chip("CardCircle", category == "cc", ccPink) {
                    category = "cc"
                }
                Chip("＋ Neues Projekt", category == "neues-projekt", ink) {
                    category = "neues-projekt"
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Optionen (nicht beim Anlegen eines Projekts) und der Festhalten-Knopf.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These chips are hidden while creating a project, but any due, priority and idea
                // values already chosen stay in state and are still passed to capture.
                if (category != "neues-projekt") {
                    Chip("★ Wichtig", priority == "hoch", brass) {
                        priority = if (priority == "hoch") "" else "hoch"
                    }
                    // quickDue is recomputed for both the comparison and the toggle. Tapping a
                    // selected day clears due back to "".
                    Chip("Heute", due == quickDue("heute"), moss) {
                        due = if (due == quickDue("heute")) "" else quickDue("heute")
                    }
                    Chip("Morgen", due == quickDue("morgen"), moss) {
                        due = if (due == quickDue("morgen")) "" else quickDue("morgen")
                    }
                    // With the "ideen" preset the idea flag already starts true, so its chip is
                    // left out.
                    if (preset != "ideen") {
                        Chip("💡 Idee", idea, brass) { idea = !idea }
                    }
                }
            }
            BigButton(
                if (category == "neues-projekt") "Anlegen" else "Festhalten",
                color = accent,
            ) {
                // A blank text makes the button do nothing.
                if (text.isNotBlank()) {
                    val target = Actions.capture(ctx, text, category, idea, due, priority)
                    // Bestätigung erst nach dem Speichern setzen.
                    saved = if (category == "neues-projekt") "Projekt angelegt ✓"
                        else "Festgehalten in ${if (target == "ideen") "Ideen" else state.projectName(target)} ✓"
                    // The idea flag and an existing target stay as they are, so the next capture
                    // goes to the same place. Only a project creation falls back to "eingang".
                    text = ""; due = ""; priority = ""
                    if (category == "neues-projekt") category = "eingang"
                    // Fokus raus + Tastatur zu.
                    focusManager.clearFocus()
                    kbController?.hide()
                    onCaptured(target)
                }
            }
        }
        if (saved.isNotBlank())
            Text(saved, color = moss, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
