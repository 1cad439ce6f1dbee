/*
 * Renders one project's items from the shared Store state: a header, the open items, an optional
 * foldable block of done items, and a footer. Views.project splits the state into open and done
 * lists, and the open list is grouped into clusters only when the project id is "cc". Every card
 * toggles its item through Actions.toggleKey and opens it through onOpen. Whether done items are
 * shown survives recreation through rememberSaveable.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Item
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Views

/**
 * Eine Projekt-Ansicht. Bei cc werden die offenen Einträge in Cluster gruppiert.
 */
@Composable
fun ProjectScreen(id: String, index: Int, onOpen: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val s by Store.state.collectAsState()
    // The token check runs again only when s.lastSync changes, not on every state update.
    val hasToken = remember(s.lastSync) { Secure(context).token.isNotBlank() }
    // Keyed on both s and id, so any Store change or switch of project redoes the open/done split.
    val (open, done) = remember(s, id) { Views.project(s, id) }
    val color = Color(Views.color(s, id))
    var withDone by rememberSaveable { mutableStateOf(false) }

    // Zurück-Taste/Geste an onBack weiterreichen.
    BackHandler { onBack() }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(cream)
            .statusBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(18.dp, 10.dp, 18.dp, 40.dp),
    ) {
        item {
            ProjectHeader(
                open = open,
                done = done,
                folder = id,
                hasToken = hasToken,
                index = index,
                onBack = onBack,
                color = color,
                state = s,
            )
        }

        // The empty message only looks at open items, so the done section below can still appear.
        if (open.isEmpty()) item { ProjectEmptyMessage() }

        if (id == "cc") {
            Views.clusters(open).forEach { (key, items) ->
                item(key = "h$key") { ClusterTitle(key, items) }
                items(items, key = { it.key }) { ProjectCard(context, onOpen, it) }
            }
        } else {
            items(open, key = { it.key }) { ProjectCard(context, onOpen, it) }
        }

        if (done.isNotEmpty()) {
            item { ProjectDoneHeader(done, withDone) { withDone = it } }
            // Done cards use a "d" prefix, so their keys never match the raw keys of open cards.
            if (withDone) items(done, key = { "d${it.key}" }) { ProjectCard(context, onOpen, it) }
        }
        item { ProjectFooter() }
    }
}

@Composable
private fun ProjectCard(context: Context, onOpen: (String) -> Unit, item: Item) =
    ItemCard(item, { Actions.toggleKey(context, item.key) }, { onOpen(item.key) })
