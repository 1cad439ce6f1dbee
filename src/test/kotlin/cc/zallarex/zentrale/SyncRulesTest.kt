/*
 * Checks how Sync.run treats answers that are not plain success: no token, a rejected token,
 * rejected single changes, no network and busy servers. Pending changes wait as ops in
 * Store.now.ops. Each test seeds the token and the queue, runs a full sync, and then reads the
 * queue, syncMsg, syncOk and the server's call count. The run returns true where its outcome is
 * final and false where the queue is kept for another try.
 */
package cc.zallarex.zentrale

import com.sun.net.httpserver.HttpServer
import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.CcTask
import cc.zallarex.zentrale.data.Op
import cc.zallarex.zentrale.data.Secure
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Sync
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProjektplanServer

/** Sync's rules for answers that are not plain success. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private lateinit var server: ProjektplanServer

    @Before fun setUp() {
        Host.prepare(); Store.init(Host.ctx)
        server = Host.server()
    }
    @After fun tearDown() = server.stop()

    /**
     * Blocks until the sync finishes, so the assertions see its end state.
     */
    private fun run() = runBlocking { Sync.run(Host.ctx) }
    /**
     * Appends a raw op and skips Actions, so bodies the server refuses can be queued.
     */
    private fun op(action: String, body: JSONObject) = Store.update { it.copy(ops = it.ops + Op(action = action, body = body)) }

    @Test fun withoutTokenNothingIsSent() {
        Actions.capture(Host.ctx, "Offline", "cc", false)
        // Without a token the run counts as finished, sends nothing and keeps the one queued op.
        assertTrue(run())
        assertEquals(0, server.calls)
        assertEquals(1, Store.now.ops.size)
    }

    @Test fun wrongTokenIsNotRetried() {
        Secure(Host.ctx).token = "falsch"
        assertTrue(run())
        assertTrue(Store.now.syncMsg.startsWith("App-Schlüssel ungültig."))
        assertFalse(Store.now.syncOk)
    }

    @Test fun rejectedChangesAreDroppedAndTheQueueMovesOn() {
        Secure(Host.ctx).token = "cct_anna"
        // Only the second move has a status and target the server accepts. The others name an
        // unknown status, an unknown task or a negative id.
        op("pm_move", JSONObject().put("id", 1).put("status", "verschollen"))
        op("pm_comment_add", JSONObject().put("id", 999).put("text", "hallo"))
        op("pm_move", JSONObject().put("id", 1).put("status", "wartet"))
        op("pm_comment_add", JSONObject().put("id", -3).put("text", "nie gesendet"))
        assertTrue(run())
        assertTrue(Store.now.ops.isEmpty())
        assertEquals("wartet", server.tasks().single { it.getInt("id") == 1 }.getString("status"))
        // The op for id -3 sends no request, so the queue accounts for three calls and one more
        // call comes on top.
        assertEquals(3, server.calls - 1)
        assertTrue(Store.now.syncMsg.startsWith("Nicht übernommen: "))
    }

    @Test fun noNetworkKeepsTheQueue() {
        Secure(Host.ctx).token = "cct_anna"
        Store.update { it.copy(cc = listOf(CcTask(1, "Angebot prüfen"))) }
        Actions.ccToggle(Host.ctx, 1)
        server.stop()
        // With the server stopped the connection fails. The run returns false, keeps the pm_move
        // op and leaves the local status change in place.
        assertFalse(run())
        assertEquals("Kein Netz, Änderungen warten.", Store.now.syncMsg)
        assertEquals("pm_move", Store.now.ops.single().action)
        assertEquals("erledigt", Store.now.cc.single().status)
    }

    @Test fun busyServerIsRetried() {
        Secure(Host.ctx).token = "cct_anna"
        // 503 and 429 both count as busy: each run returns false and the message names the code.
        for (code in listOf(503, 429)) {
            val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // Every path answers with the code and no body; -1 in sendResponseHeaders means zero
            // length.
            busy.createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
            busy.start()
            // The zentrale.api property sends this run to the busy server.
            System.setProperty("zentrale.api", "http://127.0.0.1:${busy.address.port}/api/index.php?a=")
            assertFalse(run())
            assertEquals("Fehler $code", Store.now.syncMsg)
            busy.stop(0)
        }
    }
}
