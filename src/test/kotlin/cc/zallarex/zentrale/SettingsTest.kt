/*
 * Drives the settings screen from home through the gear button. Each test either connects a token,
 * picks people and toggles, edits projects or exports data. The checks cover the screen and the
 * state behind it: Store.now, the token kept by Secure and the server's call count. setUp
 * initialises the store and starts the server before any launch, and tearDown stops it. Buttons
 * are found by their text and text fields by their position, so the tests depend on the screen's
 * order of fields.
 */
package cc.zallarex.zentrale

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.TestListenableWorkerBuilder
import cc.zallarex.zentrale.Host.await
import cc.zallarex.zentrale.Host.shows
import cc.zallarex.zentrale.data.Entry
import cc.zallarex.zentrale.data.F_CC
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.SyncWorker
import cc.zallarex.zentrale.data.Views
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProjektplanServer

/** Home → settings, against the Projektplan stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in every setUp. Its calls counter shows how many requests the app sent.
     */
    private lateinit var server: ProjektplanServer

    @Before fun setUp() { Host.prepare(); Store.init(Host.ctx); server = Host.server() }
    @After fun tearDown() = server.stop()

    /**
     * Block runs while the activity is open and after the switch to settings; the activity closes
     * when block returns.
     */
    private fun settings(block: () -> Unit) { Host.launch().use { tap("⚙"); block() } }
    private fun tap(text: String, i: Int = 0) {
        // Scrolling first lets the test reach nodes below the visible part of the list. The click
        // is sent as a semantics action, and waitForIdle lets recomposition finish before the next
        // assertion. The index i picks among nodes with the same text.
        compose.onAllNodesWithText(text)[i].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    /**
     * Fields by index as these tests use them: 0 takes the token for Jetzt prüfen, 1 the token for
     * Speichern & abgleichen, 2 the first project's name and 4 a new project's name.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i].performScrollTo()
    private fun connect(token: String) {
        field(1).performTextInput(token)
        tap("Speichern & abgleichen")
    }
    /**
     * Titles in the first half of the pair that Views.project returns for F_CC; the me choice and
     * the team toggle steer this list.
     */
    private fun ccTitles() = Views.project(Store.now, F_CC).first.map { it.title }.toSet()

    @Test fun connectShowsTheResultAndThePeople() = settings {
        connect("cct_anna")
        // The result line comes after the sync finishes, so the test waits for it.
        compose.await { compose.shows("Verbunden ✓ 2 Aufgaben im Blick") }
        assertEquals("cct_anna", Secure(Host.ctx).token)
        assertTrue(compose.shows("Ich bin im Projektplan") && compose.shows("Carla"))
    }

    @Test fun pickingMeAndTheTeamToggleSteerTheList() = settings {
        connect("cct_ben")
        // A lastSync above zero marks a finished sync, and only then is the list worth checking.
        compose.await { Store.now.lastSync > 0 }
        // Before a me is picked, one task shows. Picking Anna empties the list, and the team
        // toggle brings the task back.
        assertEquals(setOf("Startseite überarbeiten"), ccTitles())
        tap("Anna")
        assertEquals("anna", Store.now.me)
        assertEquals(emptySet<String>(), ccTitles())
        tap("Auch Aufgaben der anderen zeigen")
        assertEquals(setOf("Startseite überarbeiten"), ccTitles())
        assertTrue(compose.shows("✓ Auch Aufgaben der anderen zeigen"))
    }

    @Test fun disconnect() {
        settings {
            connect("cct_anna")
            compose.await { compose.shows("Trennen") && Store.now.lastSync > 0 }
            tap("Trennen")
            assertTrue(compose.shows("Getrennt"))
            assertEquals("", Secure(Host.ctx).token)
        }
        // The second launch checks that the disconnected state outlives the activity that set it.
        settings { assertTrue(compose.shows("Nicht verbunden")) }
    }

    @Test fun wrongTokenShowsTheMessage() = settings {
        connect("cct_niemand")
        compose.await { compose.shows("App-Schlüssel ungültig. Bitte im CardCircle-Profil einen neuen erzeugen.") }
    }

    @Test fun checkNowPausedWithoutTokenAndSyncsWithOne() = settings {
        tap("Jetzt prüfen")
        // Without a token the check pauses and sends no request.
        assertTrue(compose.shows("Abfragen pausiert, bis ein Token gesetzt ist."))
        assertEquals(0, server.calls)
        field(0).performTextInput("cct_anna")
        tap("Jetzt prüfen")
        compose.await { Store.now.cardcircle.lastCheck != null }
        // The expected text is built from the stored time with the same German day.month
        // hour:minute pattern the screen shows.
        val at = SimpleDateFormat("d.M. HH:mm", Locale.GERMANY).format(Date(Store.now.cardcircle.lastCheck!!))
        compose.await { compose.shows(at) }
        assertEquals(2, Store.now.cc.size)
    }

    @Test fun autoCheckFlipsSurvivesRestartAndStopsThePeriodicPass() {
        // Tapping the checked label turns auto-check off, and the label loses its check mark.
        settings { tap("✓ Alle 5 Min"); assertTrue(compose.shows("Alle 5 Min")) }
        Host.restart(); Store.init(Host.ctx)
        assertFalse(Store.now.cardcircle.autoCheck)
        Secure(Host.ctx).token = "cct_anna"
        // A run tagged AUTO stands for the periodic pass and sends nothing while auto-check is
        // off. An untagged run still reaches the server once a token is set.
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(Host.ctx).setTags(listOf(SyncWorker.AUTO)).build().doWork() }
        assertEquals(0, server.calls)
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(Host.ctx).build().doWork() }
        assertTrue(server.calls > 0)
    }

    @Test fun projectsAreAddedRenamedAndRemoved() = settings {
        val privat = Store.now.projects[0].id
        // This entry in the first project shows where entries go when their project is removed.
        Store.update { it.copy(entries = listOf(Entry(title = "Pass verlängern", project = privat))) }
        field(4).performTextInput("Garten")
        tap("Anlegen")
        assertEquals("Garten", Store.now.projects.last().name)
        field(2).performTextReplacement("Zuhause")
        assertEquals("Zuhause", Store.now.projects[0].name)
        // Removing the first project moves its entry to eingang.
        tap("Entfernen")
        assertEquals(listOf("Projekte & Ideen", "Garten"), Store.now.projects.map { it.name })
        assertEquals("eingang", Store.now.entries.single().project)
    }

    @Test fun exportIsSharedAndDoneEntriesAreCleared() = settings {
        Store.update { it.copy(entries = listOf(Entry(title = "offen"), Entry(title = "fertig", done = true))) }
        tap("Als Datei teilen")
        // The share starts a chooser, and the chooser's EXTRA_INTENT carries the ACTION_SEND with
        // the exported JSON.
        val chooser = shadowOf(Host.ctx as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Store.exportJson(), send.getStringExtra(Intent.EXTRA_TEXT))
        // The export includes done entries, so both entries count.
        assertEquals(2, JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!).getJSONArray("entries").length())
        tap("Erledigte aufräumen")
        assertEquals(listOf("offen"), Store.now.entries.map { it.title })
    }
}
