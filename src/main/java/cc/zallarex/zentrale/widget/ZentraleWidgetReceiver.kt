/*
 * System entry point for the widget: broadcasts reaching this receiver are handed to
 * ZentraleWidget.
 */
package cc.zallarex.zentrale.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ZentraleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ZentraleWidget()
}
