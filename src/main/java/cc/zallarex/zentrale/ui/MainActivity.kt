/*
 * Runs one Compose activity whose current screen is a string in state, with "edit:" and "project:"
 * prefixes carrying an id for the editor and project screens. Intents, both at launch and through
 * onNewIntent, go through handle, which either picks a new route or sets shared text and bumps
 * counters that HomeScreen reads to start a capture. Store is initialised first, a background sync
 * is scheduled on create, and every resume runs an immediate sync and an update check.
 */
package cc.zallarex.zentrale.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import cc.zallarex.zentrale.data.AutoUpdate
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Sync
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val nav = mutableStateOf("home")
    private val back = mutableStateOf("home")     // wohin EditorScreen zurückgeht
    private val capture = mutableIntStateOf(0)    // erhöht → Erfassung auf Home anstoßen
    private val voice = mutableIntStateOf(0)      // erhöht → Sprech-Erfassung auf Home anstoßen
    private val shared = mutableStateOf("")       // "Teilen nach Zentrale" (Text einer anderen App)

    /**
     * Sets where the editor returns to: if the editor is opened from a project route, that route
     * is kept as the back target, and from anywhere else the target is "home". Example: with nav
     * "project:7", go("edit:3") sets back to "project:7".
     */
    private fun go(to: String) {
        if (to.startsWith("edit:")) back.value = if (nav.value.startsWith("project:")) nav.value else "home"
        nav.value = to
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        enableEdgeToEdge()
        // handle runs before setContent, so the first composition already shows the route that the
        // launching intent asked for.
        // A recreated activity (rotation) takes its route back instead of handling the intent again.
        if (savedInstanceState == null) handle(intent)
        else { nav.value = savedInstanceState.getString("nav", "home"); back.value = savedInstanceState.getString("back", "home") }
        setContent {
            ZTheme {
                AnimatedContent(
                    targetState = nav.value,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "nav",
                ) { screen ->
                    when {
                        // Closing the editor restores back rather than always going home, so an
                        // editor opened from a project returns to that project.
                        screen.startsWith("edit:") -> EditorScreen(screen.removePrefix("edit:")) { nav.value = back.value }
                        screen.startsWith("project:") -> ProjectScreen(screen.removePrefix("project:"), 0, { go("edit:$it") }) { nav.value = "home" }
                        screen == "settings" -> SettingsScreen { nav.value = "home" }
                        else -> HomeScreen(capture.intValue, voice.intValue, shared.value, { shared.value = "" }, { go("edit:$it") }, { go("project:$it") }) { go("settings") }
                    }
                }
            }
        }
        Sync.schedule(this)   // Hintergrund-Sync planen
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out); out.putString("nav", nav.value); out.putString("back", back.value)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    override fun onResume() {
        super.onResume(); Sync.now(this)   // App-Öffnen = Vordergrund-Sync
        lifecycleScope.launch { AutoUpdate.check(this@MainActivity) }
    }

    private fun handle(i: Intent?) {
        if (i == null) return
        // Checks run in a fixed order and each match returns: "open" beats "project", which beats
        // a share, then voice, then capture. Unlike go, this path always sets back to "home".
        i.getStringExtra("open")?.let { back.value = "home"; nav.value = "edit:$it"; return }   // Extra "open" → Editor
        i.getStringExtra("project")?.let { nav.value = "project:$it"; return }                     // Extra "project" → Projekt
        if (i.action == Intent.ACTION_SEND) {                                                     // Teilen nach Zentrale
            // Subject and text are joined with a newline, and absent ones are dropped. A blank
            // result changes nothing but still returns, so voice or capture flags on a send intent
            // are never read.
            val text = listOfNotNull(i.getStringExtra(Intent.EXTRA_SUBJECT), i.getStringExtra(Intent.EXTRA_TEXT))
                .joinToString("\n").trim()
            if (text.isNotBlank()) { nav.value = "home"; shared.value = text; capture.intValue++ }
            return
        }
        // Both voice and capture switch to "home" first, since only that route composes
        // HomeScreen, which receives the counters.
        if (i.getBooleanExtra("voice", false) || i.data?.toString() == "zentrale://sprechen") {   // Sprech-Erfassung
            nav.value = "home"; voice.intValue++; return
        }
        if (i.getBooleanExtra("capture", false) || i.data?.toString() == "zentrale://neu") {       // sofort erfassen
            nav.value = "home"; capture.intValue++
        }
    }
}
