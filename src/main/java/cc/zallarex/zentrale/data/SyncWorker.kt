/*
 * Runs one sync pass in the background and turns a false result from run into a retry and a true
 * result into success, so WorkManager reschedules failed passes.
 */
package cc.zallarex.zentrale.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Führt den Sync im Hintergrund aus; bei false wird erneut versucht.
 *  Der periodische Lauf (Tag AUTO) ruht, solange die automatische Prüfung aus ist. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        Store.init(applicationContext)
        if (AUTO in tags && !Store.now.cardcircle.autoCheck) return Result.success()
        return if (Sync.run(applicationContext)) Result.success() else Result.retry()
    }

    companion object { const val AUTO = "auto-check" }
}
