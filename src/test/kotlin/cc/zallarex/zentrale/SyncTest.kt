/*
 * Runs SyncWorker against the test server with a token set. It checks that local changes reach the
 * server and that fetched tasks, people, teams and the user's key land in Store.now. A task
 * captured offline holds a negative local id until the worker swaps in the server's id, and the op
 * queue empties once everything is sent. Tests that act on server tasks run the worker once first,
 * so those ids are known.
 */
package cc.zallarex.zentrale

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Sync
import cc.zallarex.zentrale.data.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProjektplanServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var server: ProjektplanServer

    @Before fun setUp() {
        Host.prepare(); Store.init(Host.ctx)
        server = Host.server()
        Secure(Host.ctx).token = "cct_anna"
    }
    @After fun tearDown() = server.stop()

    /**
     * Builds the worker directly and runs doWork on the test thread, without WorkManager
     * scheduling.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(Host.ctx).build().doWork() }

    @Test fun taskCapturedOfflineReachesServerWithItsNote() {
        // The newline splits the capture: the first line becomes the title and the rest the task's
        // first comment.
        Actions.capture(Host.ctx, "Flyer drucken\nin A5, 200 Stück", "cc", false, prio = "hoch")
        // Before sync the task has the local id -1.
        assertEquals(-1, Store.now.cc.single().id)
        assertEquals(ListenableWorker.Result.success(), work())
        val t = server.tasks().single { it.getString("title") == "Flyer drucken" }
        assertEquals("anna", t.getString("owner")); assertEquals("hoch", t.getString("prio"))
        assertEquals("in A5, 200 Stück", server.comments(t.getInt("id")).single().getString("text"))
        // After sync the local task carries the server's id.
        assertEquals(t.getInt("id"), Store.now.cc.single { it.title == "Flyer drucken" }.id)
        assertTrue(Store.now.ops.isEmpty())
    }

    @Test fun statusSaveAndCommentRoundTrip() {
        // The first run fetches the server's tasks so their ids can be looked up.
        work()
        val id = Store.now.cc.single { it.title == "Angebot prüfen" }.id
        Actions.ccStatus(Host.ctx, id, "erledigt")
        Actions.ccSave(Host.ctx, id, title = "Angebot geprüft", due = "2026-12-24")
        // The spaces around the comment are trimmed before it is sent.
        Actions.ccComment(Host.ctx, id, "  passt so ")
        work()
        val t = server.tasks().single { it.getInt("id") == id }
        assertEquals("erledigt", t.getString("status")); assertTrue(t.getString("done_at").isNotBlank())
        assertEquals("Angebot geprüft", t.getString("title")); assertEquals("2026-12-24", t.getString("due"))
        val notes = runBlocking { Sync.comments(Host.ctx, id) }
        // The author comes back as a display name, not as the person's key.
        assertEquals("Anna" to "passt so", notes.single().author to notes.single().text)
        assertEquals(1, Store.now.cc.single { it.id == id }.comments)
        // For a negative local id no comments come back.
        assertTrue(runBlocking { Sync.comments(Host.ctx, -4) }.isEmpty())
    }

    @Test fun fetchBringsTasksPeopleTeamsAndMe() {
        work()
        val s = Store.now
        assertEquals("anna", s.ccMe)
        // People and teams keep the server's order.
        assertEquals(listOf("anna", "ben", "carla"), s.people.map { it.key })
        assertEquals(listOf("web", "lager"), s.teams.map { it.key })
        assertEquals(setOf("Angebot prüfen", "Startseite überarbeiten"), s.cc.map { it.title }.toSet())
        assertTrue(s.syncOk && s.syncMsg.isEmpty() && s.lastSync > 0)
    }
}
