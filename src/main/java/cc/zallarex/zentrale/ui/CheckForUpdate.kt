/*
 * Runs the update check on the IO dispatcher and writes both the found release and a German status
 * message into Compose state.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import cc.zallarex.zentrale.data.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(
    ctx: Context, updInfo: (Updater.Info?) -> Unit, upd: (String) -> Unit,
) {
    val r = withContext(Dispatchers.IO) { runCatching { Updater.checkNow(ctx) } }
    updInfo(r.getOrNull())
    upd(if (r.isSuccess) {
        // A null result means no newer release. A thrown error gives the unreachable message with
        // null info.
        r.getOrNull()?.let { "Version ${it.version} ist da." } ?: "Du hast die neueste Version ✓"
    } else {
        "Update-Server nicht erreichbar"
    })
}
