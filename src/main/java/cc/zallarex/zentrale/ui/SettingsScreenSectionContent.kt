/*
 * Builds the settings section that links the app to the remote project plan: a token field, a
 * save-and-sync button, a disconnect button, a status line and a person picker. The typed token
 * lives in tokenState and is copied into secure.token only by connect or cleared by disconnect.
 * busyState and msgState carry the outcome of the last connect or disconnect. appState supplies
 * the sync status, the pending changes and the people list. Person and team choices are written
 * through Store.update, not through local state.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.AppState
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared Compose states and services that the section reads and changes, so that the
 * composable and the connect and disconnect handlers all work on the same values.
 */
internal class SettingsScreenSectionContent(
    private val tokenState: MutableState<String>,
    private val secure: Secure,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val busyState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
    private val fmt: SimpleDateFormat,
    private val appState: State<AppState>,
) {

    @Composable
    fun invoke(
        section: ColumnScope,
    ) {
        Text(
            text = "Verbindet die Zentrale mit dem Projektplan. Schlüssel erzeugen: projektplan.example/app → Profil → Einstellungen → Konto → „App-Schlüssel (Projektplan)“.",
            color = muted,
            fontSize = 15.sp
        )
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(
                    RoundedCornerShape(16.dp)
                )
                .border(
                    1.dp,
                    line,
                    RoundedCornerShape(16.dp)
                )
                .padding(14.dp)
        ) {
            Field(
                tokenState.value,
                {
                    // Trimming on every edit keeps pasted tokens free of surrounding spaces before
                    // connect copies them into secure.token.
                    tokenState.value = it.trim()
                },
                "cct_…",
                Modifier.fillMaxWidth(),
                16
            )
        }
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // While busyState is true the label changes, and connect also returns at once, so
            // repeated taps never start a second sync.
            val label = if (busyState.value) {
                "Verbinde …"
            } else {
                "Speichern & abgleichen"
            }
            BigButton(label, Modifier, ccPink) {
                connect(
                    secure,
                    coroutineScope,
                    busyState,
                    tokenState,
                    msgState,
                    ctx
                )
            }
            // Disconnect is offered whenever the field holds text, even if that text has not been
            // saved yet.
            if (!tokenState.value.isBlank()) {
                GhostButton("Trennen", Modifier) {
                    disconnect(secure, tokenState, msgState)
                }
            }
        }
        // Own message first, otherwise the connection or sync status
        val shownMsg = if (msgState.value.isBlank()) {
            // The fallback status is decided by the saved secure.token, not by the field. A token
            // that has been typed but not saved still shows "Nicht verbunden".
            val state = appState.value
            if (secure.token.isBlank()) {
                "Nicht verbunden"
            } else if (!state.syncOk) {
                // A failed sync shows the store's own message. This also happens after connect
                // fails, because connect leaves msgState empty in that case.
                state.syncMsg
            } else if (state.lastSync > 0L) {
                "Zuletzt abgeglichen " + fmt.format(Date(state.lastSync)) +
                    (if (state.ops.isNotEmpty()) " · " + state.ops.size + " Änderungen warten" else "")
            } else {
                ""
            }
        } else {
            msgState.value
        }
        // For example, with lastSync > 0 and three queued ops the line reads "Zuletzt abgeglichen
        // <time> · 3 Änderungen warten". With lastSync at 0 (never synced) and a token set,
        // nothing is shown.
        if (!shownMsg.isBlank()) {
            Text(
                shownMsg,
                Modifier.padding(top = 10.dp),
                if (!appState.value.syncOk) {
                    // When sync is failing, only a message that starts with "Verbunden" keeps the
                    // success colour. "Getrennt" or the store's error text turns brass.
                    if (msgState.value.startsWith("Verbunden")) {
                        moss
                    } else {
                        brass
                    }
                } else {
                    moss
                },
                fontSize = 15.sp
            )
        }
        if (appState.value.people.isNotEmpty()) {
            Text(
                "Ich bin im Projektplan",
                Modifier.padding(top = 18.dp, bottom = 8.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val state = appState.value
                var index: Int = 0
                while (index < state.people.size) {
                    val person = state.people[index]
                    // A chip is highlighted by comparing against state.me; the click handler
                    // reads and writes the user's own pick, ccMeOverride, which a sync keeps.
                    val active = state.me == person.key
                    // Tapping the selected person again clears the selection
                    Chip(
                        person.name,
                        active,
                        ccPink
                    ) {
                        Store.update {
                            // The comparison uses it.ccMeOverride inside the update, so the toggle
                            // acts on the stored value at tap time rather than on the value captured
                            // when this row was composed.
                            it.copy(ccMeOverride = if (person.key == it.ccMeOverride) "" else person.key)
                        }
                    }
                    index++
                }
            }
            Spacer(
                Modifier.height(12.dp)
            )
            // The check mark prefix and the chip's active flag both follow showTeam, so the text
            // and the highlight always agree.
            Chip(
                if (appState.value.showTeam) {
                    "✓ "
                } else {
                    ""
                } + "Auch Aufgaben der anderen zeigen",
                appState.value.showTeam,
                ccNavy
            ) {
                Store.update {
                    it.copy(showTeam = !it.showTeam)
                }
            }
        }
    }

    private fun connect(
        secure: Secure,
        coroutineScope: CoroutineScope,
        busyState: MutableState<Boolean>,
        tokenState: MutableState<String>,
        msgState: MutableState<String>,
        ctx: Context,
    ) {
        // Returning early while busy keeps a second tap from overwriting the token mid-sync.
        if (busyState.value) {
            return
        }
        // The token is saved before the coroutine is launched. Clearing msgState right away lets
        // the status line fall back to appState while the sync runs.
        secure.token = tokenState.value
        busyState.value = true
        msgState.value = ""
        // A real sync; it clears busy and leaves "Verbunden ✓ …" or the sync's message.
        coroutineScope.launch { refreshSettingsStatus(ctx, busyState, msgState) }
    }

    private fun disconnect(
        secure: Secure,
        tokenState: MutableState<String>,
        msgState: MutableState<String>,
    ) {
        // Clearing both the field and secure.token sends the status line to "Nicht verbunden" once
        // msgState is empty again. Until then, "Getrennt" is shown.
        tokenState.value = ""
        secure.token = ""
        msgState.value = "Getrennt"
    }
}
