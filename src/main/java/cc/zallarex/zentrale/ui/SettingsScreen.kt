/*
 * Builds the settings screen as one Compose function that reads the shared Store.state flow and
 * keeps its own remembered edit state. Changes take effect at once: a non-blank token goes to
 * Secure on every keystroke, and project edits and the auto-check toggle call Actions directly.
 * The backup button passes Store.exportJson() to the system share sheet. Updating takes two steps:
 * a search stores an Updater.Info in pendingUpdate, which shows an install button, and that button
 * either asks for install permission or starts the download, sending status text back into update.
 */
package cc.zallarex.zentrale.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Updater
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Puts the title above a rounded card. The same 24 dp shape goes to clip and to border, so the
 * border follows the clipped edge. Content runs in ColumnScope, so callers can use column
 * modifiers.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, Modifier.padding(top = 26.dp, bottom = 10.dp), style = MaterialTheme.typography.headlineSmall)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(paper)
            .border(1.dp, line, RoundedCornerShape(24.dp)).padding(18.dp),
    ) { content() }
}

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every emission of Store.state recomposes the screen, so toggles, last-check time and the
    // project list always show the stored values.
    val state by Store.state.collectAsState()
    // remember creates one Secure per time the screen enters composition, not one per
    // recomposition.
    val secure = remember { Secure(ctx) }
    // Set once from the stored token; after that the field shows only what the user types.
    var token by remember { mutableStateOf(secure.token) }
    var saved by remember { mutableStateOf(false) }
    var checkStatus by remember { mutableStateOf("") }
    var newProject by remember { mutableStateOf("") }
    var update by remember { mutableStateOf("") }
    // Stays null until a search reports an available update; while it holds an Info, the
    // Installieren button is shown.
    var pendingUpdate by remember { mutableStateOf<Updater.Info?>(null) }
    // Sends the system back gesture to the same onBack as the header button.
    BackHandler { onBack() }
    // Formats epoch millis as day.month. hour:minute, so the 3rd of March at 14:05 reads "3.3.
    // 14:05".
    val fmt = remember { SimpleDateFormat("d.M. HH:mm", Locale.GERMANY) }
    // Eingabe, Arbeits- und Meldungszustand der Projektplan-Verbindung.
    val ccToken = remember { mutableStateOf(secure.token) }
    val ccBusy = remember { mutableStateOf(false) }
    val ccMsg = remember { mutableStateOf("") }

    // imePadding shrinks the column when the keyboard opens, so the text fields stay visible.
    Column(Modifier.fillMaxSize().background(cream).statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            GhostButton("‹ Zurück", onClick = onBack)
            Spacer(Modifier.weight(1f))
            Text("Einstellungen", style = MaterialTheme.typography.headlineSmall)
        }
        // weight(1f) gives the scrolling area all the height left below the header row.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {

            Section("CardCircle") {
                Text(
                    "Trage ein, wann was ankommt. Alle 5 Minuten fragt die App " +
                        "CardCircle nach, und was danach in einem bestehenden Bon oder " +
                        "Briefumschlag steht, wird an das Projekt „CardCircle“ gehängt.",
                    style = MaterialTheme.typography.bodyMedium, color = muted,
                )
                Spacer(Modifier.height(12.dp))
                Labeled("API-Token") {
                    // Only non-blank input is written to Secure. If the field is cleared, the last
                    // stored token stays in place.
                    Field(token, { token = it; saved = false; if (it.isNotBlank()) secure.token = it }, "Token …",
                        modifier = Modifier.width(220.dp), password = true)
                }
                Spacer(Modifier.height(12.dp))
                Labeled("Automatisch prüfen") {
                    // The chip shows the store value and writes through Actions, so what it
                    // displays always comes back from Store.
                    ToggleChip(state.cardcircle.autoCheck, "Alle 5 Min") {
                        Actions.setCardCircleAutoCheck(it)
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    BigButton("Jetzt prüfen") {
                        // runNow returning false means no check was started, and the message
                        // explains why.
                        if (!LeafWorker.runNow(ctx)) checkStatus = "Abfragen pausiert, bis ein Token gesetzt ist."
                    }
                    // Shown only after at least one check has been recorded; the value is epoch
                    // millis passed to Date.
                    state.cardcircle.lastCheck?.let {
                        Text(fmt.format(java.util.Date(it)), Modifier.padding(top = 9.dp),
                            style = MaterialTheme.typography.bodySmall, color = muted)
                    }
                }
                if (checkStatus.isNotBlank()) Text(checkStatus, Modifier.padding(top = 8.dp), color = muted, fontSize = 14.sp)
            }

            Section("Projektplan") {
                SettingsScreenSectionContent(ccToken, secure, scope, ctx, ccBusy, ccMsg, fmt, rememberUpdatedState(state))
                    .invoke(this)
            }

            Section("Projekte") {
                state.projects.forEach { p ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(p.color)))
                        // Keyed on p.id, so each row keeps its own edit buffer across
                        // recompositions. The store name is read only when the id first appears,
                        // so later renames from elsewhere are not picked up while the row stays
                        // composed.
                        val nm = remember(p.id) { mutableStateOf(p.name) }
                        // The field may hold blank text, but only non-blank names are sent, so the
                        // stored name stays the last non-blank one typed.
                        Field(nm.value, { nm.value = it; if (it.isNotBlank()) Actions.renameProject(p.id, it) },
                            "Name", Modifier.weight(1f).padding(horizontal = 12.dp), 18)
                        Text("Entfernen", Modifier.clip(RoundedCornerShape(10.dp)).clickable { Actions.deleteProject(p.id) }
                            .padding(8.dp), color = muted, fontSize = 14.sp)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(newProject, { newProject = it }, "Neues Projekt …", Modifier.weight(1f), 18)
                    // Whatever the field holds is handed to addProject, then the field is cleared
                    // for the next entry.
                    BigButton("Anlegen") { Actions.addProject(newProject); newProject = "" }
                }
                Text("Einträge eines entfernten Projekts landen im Eingang.",
                    Modifier.padding(top = 10.dp), color = muted, fontSize = 13.sp)
            }

            Section("Sicherung") {
                Text(
                    "Alles liegt auf dem Handy und wird von Android automatisch in deinem Google Drive " +
                        "gesichert (Einstellungen → Google → Sicherung). Auf einem neuen Handy kommt es mit " +
                        "der Wiederherstellung zurück, nur den CardCircle-Schlüssel trägst du neu ein.",
                    color = muted, fontSize = 15.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Shares the whole export as plain text in EXTRA_TEXT, with a chooser so the
                    // user picks the target app.
                    GhostButton("Als Datei teilen") {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "Zentrale Sicherung")
                            .putExtra(Intent.EXTRA_TEXT, Store.exportJson())
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an
                        // Activity context.
                        ctx.startActivity(Intent.createChooser(send, "Sicherung teilen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    GhostButton("Erledigte aufräumen") { Actions.clearDone() }
                }
            }

            Section("App") {
                Text("Version ${Updater.installedName(ctx)}", color = muted, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GhostButton("Nach Update suchen") {
                        // The status text is set before the coroutine starts, so feedback appears
                        // at once.
                        update = "Suche …"
                        // checkForUpdate gets two callbacks, one for a found Info and one for
                        // status text. The scope is tied to this composition, so leaving the
                        // screen cancels the search.
                        scope.launch { checkForUpdate(ctx, { pendingUpdate = it }, { update = it }) }
                    }
                    pendingUpdate?.let { info ->
                        BigButton("Installieren") {
                            // Without install permission, only the permission screen opens. After
                            // granting it, the user has to tap Installieren again to download.
                            if (!Updater.canInstall(ctx)) { Updater.openInstallPermission(ctx) }
                            else {
                                update = "Lade …"
                                scope.launch { installUpdate(ctx, info, { update = it }) }
                            }
                        }
                    }
                }
                if (update.isNotBlank()) Text(update, Modifier.padding(top = 8.dp), color = muted, fontSize = 14.sp)
            }
            // navigationBarsPadding on the last spacer adds the bottom inset, so the final card
            // can scroll clear of the navigation bar.
            Spacer(Modifier.height(30.dp).navigationBarsPadding())
        }
    }
}
