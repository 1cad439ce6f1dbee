/*
 * Runs a sync, then clears the busy flag and writes a status message for the settings screen.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Sync

//─── Einstellungen: Verbindung AKTIV testen ──────────────────────────────────

/** Fuehrt einen echten Sync aus und zeigt das Ergebnis IN den Einstellungen. */
suspend fun refreshSettingsStatus(ctx: Context, busy: MutableState<Boolean>, msg: MutableState<String>) {
    // busy stays true until this call returns.
    Sync.run(ctx)
    busy.value = false
    val now = Store.now
    // On success this shows the size of cc; otherwise it shows syncMsg unchanged.
    msg.value = if (now.syncOk) "Verbunden ✓ ${now.cc.size} Aufgaben im Blick" else now.syncMsg
}
