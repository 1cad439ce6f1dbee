/*
 * "Jetzt prüfen" in the settings: one sync pass at once through Sync, as a WorkManager job so it
 * finishes even when the screen is left; nothing starts while no token is stored.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.SyncWorker

object LeafWorker {
    fun runNow(ctx: Context): Boolean {
        if (Secure(ctx).token.isBlank()) return false
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "zentrale-check", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<SyncWorker>().build())
        return true
    }
}
