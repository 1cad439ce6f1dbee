/*
 * Keeps the shared update state: check() asks Updater and publishes the result in available, and
 * install() reads that value, so nothing installs until a check has succeeded. status carries
 * progress and error text for the UI.
 */
package cc.zallarex.zentrale.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Hintergrund-Update: prüfen, beim Tippen laden+starten.
object AutoUpdate {
    val available = MutableStateFlow<Updater.Info?>(null)
    val status = MutableStateFlow("")        // "" / Fortschritt / Fehler

    // Frische Prüfung, aber gedeckelt (alle 3 h), solange kein Update bekannt ist.
    suspend fun check(ctx: Context, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val p = ctx.getSharedPreferences("zentrale_upd", 0)
        val last = p.getLong("last", 0)
        // A check is skipped if the last one was under 3 hours (10,800,000 ms) ago and no update
        // is known. force, or an already known update, always checks again. last is written only
        // on success, so a failed check is retried on the next call.
        if (!force && available.value == null && System.currentTimeMillis() - last < 3 * 3600_000L) return@withContext
        runCatching { Updater.checkNow(ctx) }.onSuccess {
            available.value = it
            p.edit().putLong("last", System.currentTimeMillis()).apply()
        }
    }

    suspend fun install(ctx: Context): Unit = withContext(Dispatchers.IO) {
        val info = available.value ?: return@withContext
        if (!Updater.canInstall(ctx)) {
            Updater.openInstallPermission(ctx)
            status.value = "Einmal „Apps installieren“ erlauben, dann nochmal tippen."
            return@withContext
        }
        status.value = "Lade Version ${info.version} …"
        runCatching { Updater.install(ctx, info) }
            .onFailure { status.value = "Update fehlgeschlagen: ${it.message ?: ""}" }
            .onSuccess { status.value = "" }
    }
}
