/*
 * UI tests of the home screen and the screens it leads to. Each test launches MainActivity through
 * Host.launch on a Store seeded in setUp with two open entries and one done entry in the first
 * project. The tests drive the screen by its visible texts and then check Store.now. They cover
 * the order of the next items, capturing into a project and into a new one, opening a view and
 * ticking an item off, editing with a due date, a comment and deletion, and the new-project
 * dialog.
 */
package cc.zallarex.zentrale

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cc.zallarex.zentrale.Host.circleOf
import cc.zallarex.zentrale.Host.scrollTo
import cc.zallarex.zentrale.Host.shows
import cc.zallarex.zentrale.Host.tap
import cc.zallarex.zentrale.data.Dates
import cc.zallarex.zentrale.data.Entry
import cc.zallarex.zentrale.data.Store
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty rule starts no activity itself; it attaches to the one that home launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var privat: String

    @Before fun setUp() {
        Host.prepare(); Store.init(Host.ctx)
        privat = Store.now.projects[0].id
        // Being due today puts "Rechnung zahlen" above "Keller ausmisten". The done entry "Alt"
        // only shows once the done list is unfolded.
        Store.update { it.copy(entries = listOf(
            Entry(title = "Rechnung zahlen", project = privat, due = LocalDate.now().toString()),
            Entry(title = "Keller ausmisten", project = privat),
            Entry(title = "Alt", project = privat, done = true))) }
    }

    /**
     * use closes the scenario when block returns, even after a failed assertion.
     */
    private fun home(block: () -> Unit) { Host.launch().use { block() } }

    /**
     * The capture field is taken to be the first node on screen that accepts text input.
     */
    private fun captureField() = compose.onAllNodes(hasSetTextAction())[0]

    @Test fun homeShowsHeadlineNextItemsAndTiles() = home {
        compose.onNodeWithText(Dates.headline()).assertIsDisplayed()
        compose.scrollTo("Keller ausmisten")
        val top = compose.onAllNodesWithText("Rechnung zahlen").fetchSemanticsNodes().single().boundsInRoot.top
        val next = compose.onAllNodesWithText("Keller ausmisten").fetchSemanticsNodes().single().boundsInRoot.top
        assertTrue(top < next)
        compose.scrollTo("Neues Projekt")
        // The Privat tile is expected to show two open items, one of them urgent because it is due
        // today.
        assertTrue(compose.shows("2 offen") && compose.shows("1 dringend"))
    }

    @Test fun captureIntoAProject() = home {
        // Tapping Festhalten with an empty field must not add an entry, so the count stays at the
        // three seeded ones.
        compose.tap("Festhalten")
        assertEquals(3, Store.now.entries.size)
        captureField().performTextInput("Fenster putzen\nalle im Wohnzimmer")
        // Choosing "Privat" as the target before the second tap files the text there. The first
        // line becomes the title and the second line the notes.
        compose.tap("Privat")
        compose.tap("Festhalten")
        val e = Store.now.entries[0]
        assertEquals(Triple("Fenster putzen", "alle im Wohnzimmer", privat), Triple(e.title, e.notes, e.project))
        assertTrue(compose.shows("Festgehalten in Privat ✓"))
        captureField().performTextInput("Garten\nRasen mähen")
        // With a new project as the target, the first line "Garten" names the project and the
        // second line "Rasen mähen" becomes the entry's title.
        compose.tap("＋ Neues Projekt")
        compose.tap("Anlegen")
        assertEquals("Garten", Store.now.projects.last().name)
        assertEquals("Rasen mähen", Store.now.entries[0].title)
    }

    @Test fun openAViewAndMarkDone() = home {
        // Index 1 skips the first node labelled "Privat" and taps the second one, which opens the
        // Privat view.
        compose.tap("Privat", 1)
        compose.onNodeWithText("2 offen · 1 erledigt").assertExists()
        compose.scrollTo("Keller ausmisten")
        compose.circleOf("Keller ausmisten").performClick()
        // Waiting for idle lets the toggle reach Store before the assertion runs.
        compose.waitForIdle()
        assertTrue(Store.now.entries.single { it.title == "Keller ausmisten" }.done)
        // After the toggle the done header counts two, and its arrow shows the list is hidden;
        // tapping it unfolds the list.
        compose.scrollTo("2 erledigt ▾")
        compose.tap("2 erledigt ▾")
        compose.scrollTo("Alt")
        assertTrue(compose.shows("Alt") && compose.shows("Keller ausmisten"))
    }

    @Test fun editorEditsCommentsAndDeletes() = home {
        compose.scrollTo("Keller ausmisten")
        compose.tap("Keller ausmisten")
        // Text field 0 in the editor is the title, and the field at index 2 below is the comment
        // input.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Keller leeren")
        compose.tap("Morgen")
        compose.onAllNodes(hasSetTextAction())[2].performScrollTo().performTextInput("Sperrmüll bestellt")
        compose.onNodeWithText("Hinzufügen").performScrollTo().performClick()
        val e = Store.now.entries.single { it.title == "Keller leeren" }
        assertEquals(LocalDate.now().plusDays(1).toString(), e.due)
        assertEquals("Sperrmüll bestellt", e.comments.single().text)
        compose.tap("Löschen")
        // Deleting needs a second tap on the confirming label. The headline afterwards shows that
        // the app has returned home.
        compose.tap("Wirklich löschen?")
        assertFalse(Store.now.entries.any { it.id == e.id })
        compose.onNodeWithText(Dates.headline()).assertExists()
    }

    @Test fun newProjectDialogCreatesAndOpens() = home {
        compose.scrollTo("Neues Projekt")
        compose.tap("Neues Projekt")
        // Only the text field inside the dialog is targeted, so nothing is typed into the capture
        // field behind it.
        compose.onNode(hasSetTextAction().and(hasAnyAncestor(isDialog()))).performTextInput("Urlaub")
        compose.tap("Anlegen")
        assertEquals("Urlaub", Store.now.projects.last().name)
        // After the project is created, its new view is expected to open with zero counts.
        compose.onNodeWithText("0 offen · 0 erledigt").assertExists()
    }
}
