/*
 * The pieces of a view: its header with the way back, title, counts and a capture card for this
 * view, the empty note, a cluster's title, the foldable header of the done items and the footer.
 */
package cc.zallarex.zentrale.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.AppState
import cc.zallarex.zentrale.data.F_ALL
import cc.zallarex.zentrale.data.Item
import cc.zallarex.zentrale.data.Views

/**
 * Header of one view. The open and done lists are only counted here, and the title comes from
 * Views.title for this folder. Every folder except F_ALL is passed on as the capture card's preset
 * target.
 */
@Composable
fun ProjectHeader(
    open: List<Item>, done: List<Item>, folder: String, hasToken: Boolean, index: Int,
    onBack: () -> Unit, color: Color, state: AppState,
) {
    Column(Modifier.padding(bottom = 10.dp)) {
        GhostButton("‹ Zurück", onClick = onBack)
        Text(Views.title(state, folder), Modifier.padding(top = 14.dp), color = color,
            style = MaterialTheme.typography.headlineLarge)
        // For example, 2 open and 1 done gives "2 offen · 1 erledigt", the text HomeTest looks
        // for.
        Text("${open.size} offen · ${done.size} erledigt", color = muted, fontSize = 15.sp)
        Spacer(Modifier.height(12.dp))
        // „Alles" hat kein einzelnes Ziel, dort bleibt die Ziel-Auswahl.
        CaptureCard(showCardCircle = hasToken, preset = if (folder == F_ALL) null else folder)
    }
}

@Composable
fun ProjectEmptyMessage() {
    Text("Hier ist nichts offen.", Modifier.padding(vertical = 12.dp), color = muted, fontSize = 16.sp)
}

/**
 * Shows a cluster's key with its item count next to it in muted colour.
 */
@Composable
fun ClusterTitle(key: String, items: List<Item>) {
    Row(Modifier.padding(top = 14.dp, bottom = 4.dp)) {
        Text(key, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        Text("${items.size}", color = muted, fontSize = 17.sp)
    }
}

/**
 * The header keeps no state of its own; a tap only asks the caller to flip withDone. ▾ means the
 * done items are hidden and ▴ means they are shown, so 2 done items with withDone false read "2
 * erledigt ▾".
 */
@Composable
fun ProjectDoneHeader(done: List<Item>, withDone: Boolean, onToggle: (Boolean) -> Unit) {
    Text("${done.size} erledigt " + if (withDone) "▴" else "▾",
        Modifier.clickable { onToggle(!withDone) }.padding(vertical = 14.dp),
        color = muted, fontSize = 16.sp, fontWeight = FontWeight.Medium)
}

/**
 * An empty spacer whose only height is the navigation bar inset, so the last row can scroll clear
 * of that bar.
 */
@Composable
fun ProjectFooter() = Spacer(Modifier.navigationBarsPadding())
