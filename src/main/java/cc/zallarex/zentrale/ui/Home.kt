/*
 * Home screen built from the shared app state in Store and the update offer and status from
 * AutoUpdate, all collected as Compose state so the screen redraws when they change. From that
 * state it derives the next open items and the tiles, and remembers each so it is only recomputed
 * when its inputs change. A single lazy list shows, in order: the header, any shared text, the
 * sync message, the update offer, the projects, the next items or an empty note, and the tiles. A
 * dialog controlled by local state creates a new project and then opens it.
 */
package cc.zallarex.zentrale.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.AutoUpdate
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Views

import kotlinx.coroutines.launch

/**
 * Startseite: Kopfbereich, die nächsten offenen Punkte und darunter die Kacheln.
 */
@Composable
fun HomeScreen(focusSignal: Int, voiceMode: Int, sharedText: String, onShared: () -> Unit,
               onOpen: (String) -> Unit, onProject: (String) -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val app by Store.state.collectAsState()
    val updateOffer by AutoUpdate.available.collectAsState()
    val updateState by AutoUpdate.status.collectAsState()
    // Token nach jedem Sync neu prüfen
    val hasToken = remember(app.lastSync, app.syncMsg) { Secure(ctx).token.isNotBlank() }
    // Recomputed whenever the app state object changes, asking Views.next for at most five items.
    val queue = remember(app) { Views.next(app, 5) }
    // Also keyed on hasToken, so the tiles can change after a sync without any other state change.
    val tiles = remember(app, hasToken) { Views.tiles(app, hasToken) }
    var newProjectOpen by remember { mutableStateOf(false) }
    var projName by remember { mutableStateOf("") }

    // Confirming clears the name and closes the dialog before opening the new project; if
    // addProject returns null, the user stays here. Dismissing keeps the typed name for the next
    // opening. Line breaks in the name are turned into spaces so it stays on one line.
    if (newProjectOpen) {
        AlertDialog(
            onDismissRequest = { newProjectOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val p = Actions.addProject(projName)
                    projName = ""
                    newProjectOpen = false
                    if (p != null) onProject(p.id)
                }) { Text("Anlegen") }
            },
            dismissButton = { TextButton(onClick = { newProjectOpen = false }) { Text("Abbrechen") } },
            title = { Text("Neues Projekt") },
            text = { Field(projName, { projName = it.replace("\n", " ") }, "Name, z. B. Wohnung, Jarvis, Urlaub",
                Modifier.fillMaxWidth(), 19) },
            containerColor = paper,
        )
    }

    LazyColumn(
        Modifier.fillMaxSize().background(cream).statusBarsPadding().imePadding(),
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 40.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                HeaderBar(hasToken, onSettings, focusSignal, voiceMode)
                // geteilter Text zur Übernahme
                if (sharedText.isNotBlank()) TextAction(sharedText, onShared)
                if (app.syncMsg.isNotBlank()) {
                    Text(app.syncMsg, color = muted, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
                }
                // The install runs in the composition's scope, so it is cancelled if this screen
                // leaves composition. The status text only shows while an offer exists.
                if (updateOffer != null) {
                    TileBlock("↑  Update jetzt laden", paper, moss, onClick = {
                        scope.launch { AutoUpdate.install(ctx) }
                    })
                    updateState?.let { st -> Text(st, color = muted, modifier = Modifier.fillMaxWidth()) }
                }
            }
        }

        item { Projects(onProject) }

        // This placeholder stands in for the item rows only when the queue is empty.
        if (queue.isEmpty()) {
            item {
                Column {
                    Text("Nächstes ist weg.", fontWeight = FontWeight.SemiBold)
                    Text("Freie Bahn.", color = muted)
                }
            }
        }

        // Each row is keyed by its item key with "n" in front; two queue items with the same key
        // would make LazyColumn throw.
        items(queue, key = { "n" + it.key }) { item -> ItemRow(item, ctx, onOpen) }

        // Kacheln, ganz unten mit dem Knopf für ein neues Projekt
        item { Tiles(tiles, onProject, newProject = { newProjectOpen = true }) }

        item { Spacer(Modifier.height(0.dp)) } // Luft steckt schon im Innenabstand unten
    }
}
