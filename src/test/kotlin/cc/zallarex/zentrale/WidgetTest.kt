/*
 * Checks the home-screen widget in three ways: what ZentraleWidget.Content shows for the current
 * store, that ToggleAction flips an entry's done flag, and that each click starts MainActivity
 * with extras that the app then acts on. setUp captures two entries, the first one due today. It
 * keeps that first capture's key in the L: form, which both the open extra and ToggleAction's KEY
 * parameter take. The same key appears at entries[1], so new captures go to the front of the list.
 */
package cc.zallarex.zentrale

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.glance.action.actionParametersOf
import androidx.glance.GlanceId
import androidx.glance.appwidget.testing.unit.assertHasRunCallbackClickAction
import androidx.glance.action.ActionModifier
import androidx.glance.appwidget.action.StartActivityIntentAction
import androidx.glance.testing.GlanceNodeMatcher
import androidx.glance.testing.unit.MappedNode
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasText
import cc.zallarex.zentrale.Host.await
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.ui.MainActivity
import cc.zallarex.zentrale.widget.KEY
import cc.zallarex.zentrale.widget.ToggleAction
import cc.zallarex.zentrale.widget.ZentraleWidget
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var key: String

    @Before fun setUp() {
        Host.prepare(); Store.init(Host.ctx)
        // Being due today makes this entry count toward the urgent figure in the widget.
        Actions.capture(Host.ctx, "Müll rausbringen", "eingang", false, due = LocalDate.now().toString())
        Actions.capture(Host.ctx, "Blumen gießen", "eingang", false)
        key = "L:" + Store.now.entries[1].id
    }

    /** The click starts MainActivity with these extras. */
    private fun opens(vararg extras: Pair<String, Any>) = GlanceNodeMatcher<MappedNode>("opens the app with ${extras.toList()}") { n ->
        val action = n.value.emittable.modifier.foldIn<ActionModifier?>(null) { found, e -> found ?: e as? ActionModifier }?.action
        // The fold keeps the first ActionModifier in the node's modifier chain. Only a
        // StartActivityIntentAction carries an intent, so any other action, or none, leaves i null
        // and the match false.
        val i = (action as? StartActivityIntentAction)?.intent
        // Every given extra must equal the intent's value. The untyped get on the Bundle is
        // deprecated, hence the suppression.
        i?.component?.className == MainActivity::class.java.name && extras.all { (k, v) -> @Suppress("DEPRECATION") i.extras?.get(k) == v }
    }

    /**
     * Builds an explicit MainActivity intent and lets the caller add the extras a widget click
     * would carry.
     */
    private fun main(extra: Intent.() -> Unit) = Intent(Host.ctx, MainActivity::class.java).apply(extra)

    @Test fun contentShowsTheNextItems() = runGlanceAppWidgetUnitTest {
        setContext(Host.ctx)
        provideComposable { ZentraleWidget().Content(Store.now) }
        onNode(hasText("Müll rausbringen")).assertExists()
        onNode(hasText("Blumen gießen")).assertExists()
        onNode(hasText("1 dringend")).assertExists()
        // Each of the two entries shows an open-circle toggle.
        onAllNodes(hasText("○")).assertCountEquals(2)
    }

    @Test fun toggleMarksDoneAndOpensAgain() = runBlocking {
        val id = object : GlanceId {}
        // Toggling twice with the same key first marks the entry done and then opens it again.
        ToggleAction().onAction(Host.ctx, id, actionParametersOf(KEY to key))
        assertTrue(Store.now.entries[1].done)
        ToggleAction().onAction(Host.ctx, id, actionParametersOf(KEY to key))
        assertFalse(Store.now.entries[1].done)
    }

    @Test fun actionsCarryTheExtrasThatOpenEditCaptureAndVoice() {
        runGlanceAppWidgetUnitTest {
            setContext(Host.ctx)
            provideComposable { ZentraleWidget().Content(Store.now) }
            onNode(hasText("Müll rausbringen")).assert(opens("open" to key))
            onNode(hasText("＋ Festhalten")).assert(opens("capture" to true))
            onNode(hasText("🎙 Sprechen")).assert(opens("voice" to true))
            onAllNodes(hasText("○"))[0].assertHasRunCallbackClickAction<ToggleAction>(actionParametersOf(KEY to key))
        }
        // Each extra is then fed to a real launch: open shows the editor, capture focuses a field
        // and voice starts a recognizer.
        Host.launch(main { putExtra("open", key) }).use { compose.onNodeWithText("‹ Fertig").assertExists() }
        Host.launch(main { putExtra("capture", true) }).use {
            compose.await { compose.onAllNodes(hasSetTextAction().and(isFocused())).fetchSemanticsNodes().isNotEmpty() }
        }
        // The grant comes before the voice launch, so dictation can start without a permission
        // request.
        shadowOf(Host.ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.launch(main { putExtra("voice", true) }).use {
            compose.await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        }
    }
}
