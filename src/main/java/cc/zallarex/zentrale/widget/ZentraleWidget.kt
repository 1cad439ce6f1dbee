/*
 * The home-screen widget: the next open items with the count of urgent ones, a circle per item
 * that toggles it through ToggleAction, a tap on a title that opens the app on that item, and two
 * buttons that open the app ready to type or to speak.
 */
package cc.zallarex.zentrale.widget

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import cc.zallarex.zentrale.data.AppState
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Views
import cc.zallarex.zentrale.ui.MainActivity

/**
 * Draws everything from Store.state. Each action either runs the ToggleAction callback or starts
 * MainActivity with extras.
 */
class ZentraleWidget : GlanceAppWidget() {
    /**
     * Store.init runs before provideContent, so the content never reads Store before init has run.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The widget can start the process cold.
        Store.init(context)
        provideContent {
            // collectAsState recomposes Content each time Store.state emits.
            val s by Store.state.collectAsState()
            Content(s)
        }
    }

    @Composable
    fun Content(s: AppState) {
        // Öffnet die App mit den Extras, die MainActivity.handle liest.
        val ctx = LocalContext.current
        // Wraps the given pairs into a bundle of extras on an intent to MainActivity. For example,
        // main("open" to key) adds a String extra "open", and main("voice" to true) adds a Boolean
        // extra "voice".
        fun main(vararg extras: Pair<String, Any>) =
            actionStartActivity(Intent(ctx, MainActivity::class.java).putExtras(bundleOf(*extras)))
        // Views.next is called with its default limit; DataTest expects it to list items due today
        // with high priority first.
        val items = Views.next(s)
        val urgent = Views.count(s)
        Column(GlanceModifier.fillMaxSize().background(cream).padding(12.dp)) {
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Als Nächstes", GlanceModifier.defaultWeight(),
                    TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold))
                // The urgent label is left out when the count is zero.
                if (urgent > 0) Text("$urgent dringend", style = TextStyle(color = ColorProvider(brass), fontSize = 13.sp))
            }
            // With no items only this note appears; otherwise the loop below draws one row per
            // item.
            if (items.isEmpty()) Text("Nichts offen.", GlanceModifier.padding(vertical = 8.dp), TextStyle(color = muted))
            items.forEach { item ->
                Row(GlanceModifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The circle hands the item's key to ToggleAction under KEY, which runs as a
                    // callback without opening the app.
                    Text("○", GlanceModifier.clickable(actionRunCallback<ToggleAction>(actionParametersOf(KEY to item.key))),
                        TextStyle(color = ColorProvider(moss), fontSize = 20.sp))
                    Spacer(GlanceModifier.width(8.dp))
                    // The title is cut to one line; tapping it opens the app on this item through
                    // the "open" extra.
                    Text(item.title, GlanceModifier.defaultWeight()
                        .clickable(main("open" to item.key)),
                        TextStyle(color = ink, fontSize = 15.sp), maxLines = 1)
                }
            }
            // A weighted spacer pushes the two buttons to the bottom of the widget.
            Spacer(GlanceModifier.defaultWeight())
            Row(GlanceModifier.fillMaxWidth()) {
                // The two buttons share the width equally and differ only in colour and in the
                // Boolean extra they set, "capture" or "voice".
                Text("＋ Festhalten", GlanceModifier.defaultWeight().background(moss).padding(10.dp)
                    .clickable(main("capture" to true)),
                    TextStyle(color = white, fontWeight = FontWeight.Medium))
                Spacer(GlanceModifier.width(8.dp))
                Text("🎙 Sprechen", GlanceModifier.defaultWeight().background(brass).padding(10.dp)
                    .clickable(main("voice" to true)),
                    TextStyle(color = white, fontWeight = FontWeight.Medium))
            }
        }
    }
}
