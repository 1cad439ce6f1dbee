/*
 * Launches MainActivity through each of its entry intents and checks what the screen shows or what
 * the launch starts: launcher, shared text, the neu and sprechen links, and the open and project
 * extras. Each test calls Host.prepare first. Some tests then seed data through Store and Actions
 * before Host.launch, so the launched screen can show that data. Each launch runs inside use, so
 * the scenario ends when the block does. Assertions read the compose tree and Store.now.
 */
package cc.zallarex.zentrale

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import cc.zallarex.zentrale.Host.await
import cc.zallarex.zentrale.Host.shows
import cc.zallarex.zentrale.Host.tap
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The ways into the app: launcher, share, links and the widget's extras. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * An empty rule creates no activity of its own; it attaches to whatever Host.launch starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = Host.prepare()

    /**
     * Passes once some node both accepts text input and holds focus.
     */
    private fun focusedField() = compose.await {
        compose.onAllNodes(hasSetTextAction().and(isFocused())).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun freshInstallThenRestartReadsBack() {
        Host.launch().use {
            // A fresh start shows the empty-state line and two seeded projects.
            compose.onNodeWithText("Nächstes ist weg.").assertExists()
            assertTrue(compose.shows("Privat") && compose.shows("Projekte & Ideen"))
        }
        // The capture happens between the two launches, so after Host.restart the second launch
        // must read it back rather than keep it in memory.
        Actions.capture(Host.ctx, "Reifen wechseln", "eingang", false)
        Host.restart()
        Host.launch().use {
            compose.onNodeWithText("Reifen wechseln").assertExists()
            // Capturing into eingang adds no project, so the count stays at two.
            assertEquals(2, Store.now.projects.size)
        }
    }

    @Test fun sharedTextArrivesAndFocusesTheField() {
        Host.launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Rezept").putExtra(Intent.EXTRA_TEXT, "Linsensuppe")).use {
            // Subject and text arrive joined by a newline in the capture field.
            compose.onNodeWithText("Rezept\nLinsensuppe").assertExists()
            focusedField()
        }
    }

    @Test fun neuFocusesTheCaptureField() {
        Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("zentrale://neu"))).use { focusedField() }
    }

    @Test fun sprechenStartsDictation() {
        shadowOf(Host.ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("zentrale://sprechen"))).use {
            // Dictation starts after launch, so the test waits for a recognizer to exist before it
            // reads that recognizer's intent.
            compose.await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals("de-DE", r.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        }
    }

    @Test fun openExtraOpensTheEditor() {
        // The store must be initialised before Actions.capture, and the new entry's id is then
        // read back to build the L: key.
        Store.init(Host.ctx)
        Actions.capture(Host.ctx, "Zahnarzt anrufen", "eingang", false)
        Host.launch(Intent().putExtra("open", "L:" + Store.now.entries[0].id)).use {
            compose.onNodeWithText("‹ Fertig").assertExists()
            compose.onNodeWithText("Zahnarzt anrufen").assertExists()
            // Closing the editor and opening settings before recreate checks that the recreated
            // activity does not act on the open extra again.
            compose.tap("‹ Fertig")
            compose.tap("⚙")
            it.recreate()
            compose.onNodeWithText("‹ Fertig").assertDoesNotExist()
            assertTrue(compose.shows("Projektplan"))
        }
    }

    @Test fun projectExtraOpensTheView() {
        Store.init(Host.ctx)
        Host.launch(Intent().putExtra("project", Store.now.projects[0].id)).use {
            compose.onNodeWithText("‹ Zurück").assertExists()
            // The first seeded project has no entries, so both counts are zero.
            compose.onNodeWithText("0 offen · 0 erledigt").assertExists()
        }
    }
}
