/*
 * Installs a release on the IO dispatcher and reports the outcome through upd.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import cc.zallarex.zentrale.data.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(ctx: Context, info: Updater.Info, upd: (String) -> Unit) {
    upd(withContext(Dispatchers.IO) {
        // Success sets an empty string. A failure without a message shows the fallback text.
        runCatching { Updater.install(ctx, info) }.fold({ "" }) { it.message ?: "Fehler" }
    })
}
