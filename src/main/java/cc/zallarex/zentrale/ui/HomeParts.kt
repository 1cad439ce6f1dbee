/*
 * The pieces of the home screen: the header with the day's headline and the capture card, the
 * block for text shared into the app, a tappable block, the row into the views, one next item, and
 * the grid of tiles that ends with the tile for a new project.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Dates
import cc.zallarex.zentrale.data.F_ALL
import cc.zallarex.zentrale.data.INBOX
import cc.zallarex.zentrale.data.Item
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Tile

/** Überschrift mit dem Tag, Weg zu den Einstellungen und das Festhalte-Feld. */
@Composable
fun HeaderBar(hasToken: Boolean, onSettings: () -> Unit, focusSignal: Int, voiceMode: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Dates.headline(), Modifier.weight(1f), style = MaterialTheme.typography.headlineLarge)
        GhostButton("⚙", onClick = onSettings)
    }
    CaptureCard(showCardCircle = hasToken, focusSignal = focusSignal, voiceMode = voiceMode)
}

/** Von einer anderen App geteilter Text: übernehmen (in den Eingang) oder verwerfen. */
@Composable
fun TextAction(text: String, onDone: () -> Unit) {
    if (text.isBlank()) return
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(paper)
            .border(1.dp, line, RoundedCornerShape(22.dp)).padding(16.dp)
    ) {
        Text("Geteilt", color = muted, fontSize = 13.sp)
        Text(text, color = ink, fontSize = 17.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigButton("In den Eingang") { Actions.capture(ctx, text, INBOX, false); onDone() }
            GhostButton("Verwerfen", onClick = onDone)
        }
    }
}

/** Ein antippbarer Block über die ganze Breite. */
@Composable
fun TileBlock(text: String, color: Color, accent: Color, onClick: () -> Unit) {
    Text(
        text, color = accent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(color)
            .border(1.dp, accent, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(16.dp)
    )
}

/** Die Sichten zum Öffnen: alles auf einmal und jedes Projekt. */
@Composable
fun Projects(onProject: (String) -> Unit) {
    val s by Store.state.collectAsState()
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Chip("Alles", false, ink) { onProject(F_ALL) }
        s.projects.forEach { p -> Chip(p.name, false, Color(p.color)) { onProject(p.id) } }
    }
}

@Composable
fun ItemRow(item: Item, ctx: Context, onOpen: (String) -> Unit) =
    ItemCard(item, { Actions.toggleKeyFromUi(ctx, item.key) }, { onOpen(item.key) })

/** Kacheln zu zweit nebeneinander, am Ende die Kachel für ein neues Projekt. */
@Composable
fun Tiles(tiles: List<Tile>, onProject: (String) -> Unit, newProject: () -> Unit) {
    val cells: List<Tile?> = tiles + null
    Column(Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        cells.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { t ->
                    val m = Modifier.weight(1f).height(128.dp)
                    if (t == null) PlusTile("Neues Projekt", m, newProject)
                    else TileCard(t, m) { onProject(t.id) }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
