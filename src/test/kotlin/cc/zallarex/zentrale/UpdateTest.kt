/*
 * Checks the update flow. checkForUpdate reports through two callbacks, AutoUpdate holds the
 * offered build and a status line in observable values, and installUpdate downloads the package
 * and commits it as a package-installer session. Each test edits the server's update JSON through
 * offer. Installs start out not allowed and are turned on by allowInstalls. A session callback
 * registered in setUp records every finished session, so a test can see whether the commit
 * succeeded.
 */
package cc.zallarex.zentrale

import android.app.Application
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cc.zallarex.zentrale.Host.await
import cc.zallarex.zentrale.Host.scrollTo
import cc.zallarex.zentrale.Host.tap
import cc.zallarex.zentrale.data.AutoUpdate
import cc.zallarex.zentrale.data.Updater
import cc.zallarex.zentrale.ui.checkForUpdate
import cc.zallarex.zentrale.ui.installUpdate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProjektplanServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ProjektplanServer
    /**
     * Session id and success flag of each finished install session, in the order they finish.
     */
    private val finished = mutableListOf<Pair<Int, Boolean>>()

    @Before fun setUp() {
        Host.prepare(); server = Host.server()
        // Every test starts without permission to install packages; the permission-screen test
        // relies on this.
        shadowOf(Host.ctx.packageManager).setCanRequestPackageInstalls(false)
        Host.ctx.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished += sessionId to success }
        })
    }
    @After fun tearDown() = server.stop()

    /**
     * Runs the check to completion and returns what the two callbacks received; info stays null
     * when nothing newer is offered.
     */
    private fun check(): Pair<Updater.Info?, String> {
        var info: Updater.Info? = null; var msg = ""
        runBlocking { checkForUpdate(Host.ctx, { info = it }, { msg = it }) }
        return info to msg
    }
    /** Installer answers arrive on the main thread. */
    private fun done(): Boolean { shadowOf(Looper.getMainLooper()).idle(); return finished.isNotEmpty() }
    /**
     * Rebuilds the update JSON from its string form and changes only versionCode.
     */
    private fun offer(code: Int) { server.update = JSONObject(server.update.toString()).put("versionCode", code) }
    private fun allowInstalls() = shadowOf(Host.ctx.packageManager).setCanRequestPackageInstalls(true)

    @Test fun checkFindsNothingNewer() {
        offer(1)
        // With versionCode 1 on offer nothing is newer, so no info is passed.
        assertEquals(null to "Du hast die neueste Version ✓", check())
    }

    @Test fun checkFindsANewerBuildAndAutoUpdateCapsItsChecks() {
        val (info, msg) = check()
        assertEquals("Version 1.1 ist da.", msg)
        assertEquals(2L, info!!.code)
        offer(1)
        // Unforced checks are capped. With 1 on offer nothing is available anyway, but even build
        // 3 stays unseen until force is passed.
        runBlocking { AutoUpdate.check(Host.ctx) }
        assertNull(AutoUpdate.available.value)
        offer(3)
        runBlocking { AutoUpdate.check(Host.ctx) }
        assertNull(AutoUpdate.available.value)
        runBlocking { AutoUpdate.check(Host.ctx, force = true) }
        assertEquals(3L, AutoUpdate.available.value!!.code)
    }

    @Test fun checkSaysWhenTheServerIsDown() {
        server.stop()
        assertEquals(null to "Update-Server nicht erreichbar", check())
    }

    @Test fun installWithoutPermissionOpensThePermissionScreen() {
        // force makes the check fetch the offer, so install has a build to act on.
        runBlocking { AutoUpdate.check(Host.ctx, force = true); AutoUpdate.install(Host.ctx) }
        // Idling the main looper runs posted work, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(Host.ctx as Application).nextStartedActivity.action)
        assertTrue(AutoUpdate.status.value.startsWith("Einmal „Apps installieren“ erlauben"))
    }

    @Test fun installDownloadsAndCommitsOrSaysWhy() {
        allowInstalls()
        val info = check().first!!
        var msg: String? = null
        runBlocking { installUpdate(Host.ctx, info, { msg = it }) }
        assertEquals("", msg)
        // done idles the main looper before it reads the results.
        assertTrue(done() && finished.single().second)
        // A broken download path gets a 404, and the message reports that code.
        runBlocking { installUpdate(Host.ctx, info.copy(url = info.url + ".fehlt"), { msg = it }) }
        assertEquals("Download fehlgeschlagen (HTTP 404)", msg)
    }

    /**
     * Resuming home runs a check on its own. The test waits for the offer, scrolls to its button
     * and taps it, and the offer stays after the install.
     */
    @Test fun homeOffersTheUpdateOnResumeAndInstalls() = Host.launch().use {
        allowInstalls()
        compose.await { AutoUpdate.available.value != null }
        compose.scrollTo("↑  Update jetzt laden")
        compose.tap("↑  Update jetzt laden")
        compose.await { done() && AutoUpdate.status.value == "" }
        assertNotNull(AutoUpdate.available.value)
    }
}
