/*
 * Lets callers that cannot suspend redraw all widgets: refresh launches updateAll on a background
 * scope that lives as long as the process.
 */
package cc.zallarex.zentrale.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Öffentlicher Auslöser für Widget-Neuzeichnen. */
object Widgets {
    /**
     * SupervisorJob keeps one failed launch from cancelling later refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun refresh(ctx: Context) {
        scope.launch { runCatching { ZentraleWidget().updateAll(ctx) } }
    }
}
