/*
 * The host's part for tests and the launcher: the device keystore stand-in, WorkManager as the
 * startup provider would set it up, a speech service as a phone has, and a process start afresh
 * (the app's singletons emptied, as after the process was killed).
 */
package cc.zallarex.zentrale

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cc.zallarex.zentrale.data.AppState
import cc.zallarex.zentrale.data.AutoUpdate
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.ui.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.ProjektplanServer

object Host {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun prepare() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val speech = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), speech)
        restart()
    }

    /** Empties Store and AutoUpdate as a new process would find them; Store.init then reads zentrale.json again. */
    @Suppress("UNCHECKED_CAST")
    fun restart() {
        Store::class.java.getDeclaredField("file").apply { isAccessible = true }.set(Store, null)
        (Store::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(Store) as MutableStateFlow<AppState>).value = AppState()
        AutoUpdate.available.value = null
        AutoUpdate.status.value = ""
    }

    /** The Projektplan stand-in in-process, with the app pointed at it. */
    fun server(): ProjektplanServer = ProjektplanServer().start().also { System.setProperty("zentrale.api", it.base) }

    fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClass(ctx, MainActivity::class.java))

    fun ComposeTestRule.tap(text: String, i: Int = 0) = onAllNodesWithText(text)[i].performClick().also { waitForIdle() }

    fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the screen's list until a node with this text is composed. */
    fun ComposeTestRule.scrollTo(text: String) { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }

    /** The done-circle on the card titled [title]. */
    fun ComposeTestRule.circleOf(title: String) = onNode(hasClickAction()
        .and(hasAnyAncestor(hasClickAction().and(hasAnyDescendant(hasText(title))))), useUnmergedTree = true)

    /** Waits (up to 10 s) for a condition that background work makes true. */
    fun ComposeTestRule.await(what: () -> Boolean) = waitUntil(10_000) { what() }
}
