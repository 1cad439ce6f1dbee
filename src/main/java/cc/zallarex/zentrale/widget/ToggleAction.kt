/*
 * Glance click handler: reads KEY, toggles it through Actions, then redraws every widget.
 */
package cc.zallarex.zentrale.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Store

/** Druck auf eine Widget-Kachel → schaltet den übergebenen Key um → Widget neu zeichnen. */
class ToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Store must be ready before Actions runs, because a click can start the process cold.
        Store.init(context)
        // With no key, nothing is toggled and nothing is redrawn.
        val key = parameters[KEY] ?: return
        Actions.toggleKey(context, key)
        ZentraleWidget().updateAll(context)
    }
}
