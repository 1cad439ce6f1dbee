/*
 * Tests the data layer under Robolectric on a fresh Store: capturing into each kind of target,
 * ranking and counting in Views, and saving to and reloading from zentrale.json. setUp calls
 * Host.prepare, which empties Store, and then Store.init, so no test sees another test's state.
 * Each test changes Store through Actions.capture or Store.update and then checks Store.now. The
 * first project's id serves as the target for a plain project.
 */
package cc.zallarex.zentrale

import cc.zallarex.zentrale.data.Actions
import cc.zallarex.zentrale.data.CcTask
import cc.zallarex.zentrale.data.Entry
import cc.zallarex.zentrale.data.F_ALL
import cc.zallarex.zentrale.data.F_CC
import cc.zallarex.zentrale.data.Dates
import cc.zallarex.zentrale.data.Op
import cc.zallarex.zentrale.data.Store
import cc.zallarex.zentrale.data.Team
import cc.zallarex.zentrale.data.Views
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before fun setUp() { Host.prepare(); Store.init(Host.ctx) }

    /**
     * New entries are expected at the front, so the list below reads in reverse order of capture.
     * The blank capture adds nothing, although it still returns its target.
     */
    @Test fun captureFilesIntoEachTarget() {
        val ctx = Host.ctx
        val privat = Store.now.projects[0].id
        // Leading blank lines are skipped. The first line that isn't blank becomes the title and
        // the rest becomes the notes, so this entry gets "Milch kaufen" with notes "2 Liter".
        assertEquals("eingang", Actions.capture(ctx, "\n\nMilch kaufen\n2 Liter\n", "eingang", false))
        assertEquals("ideen", Actions.capture(ctx, "App für Pflanzen", "ideen", false))
        assertEquals(privat, Actions.capture(ctx, "Steuer", privat, false, due = "2026-12-20", prio = "hoch"))
        // The target "neues-projekt" makes a new project named after the first line ("Umzug"). The
        // second line becomes the title, the rest becomes the notes, and the call returns the new
        // project's id.
        val created = Actions.capture(ctx, "Umzug\nKartons besorgen\nbeim Baumarkt", "neues-projekt", false)
        // Whitespace alone returns the target but creates no entry, which is why only 4 entries
        // are expected and not 5.
        assertEquals(privat, Actions.capture(ctx, "  \n ", privat, false))

        val e = Store.now.entries
        assertEquals(4, e.size)
        assertEquals(listOf("Kartons besorgen", "Steuer", "App für Pflanzen", "Milch kaufen"), e.map { it.title })
        assertEquals("2 Liter", e[3].notes)
        // Capturing into "ideen" is expected to flag the entry as an idea and file it under
        // project "eingang".
        assertTrue(e[2].idea); assertEquals("eingang", e[2].project)
        assertEquals(privat, e[1].project); assertEquals("hoch", e[1].prio)
        assertEquals("Umzug", Store.now.projects.last().name)
        assertEquals(created, e[0].project); assertEquals("beim Baumarkt", e[0].notes)
    }

    /**
     * One state holds entries that are dated, undated, done and an idea, plus two CC tasks. One
     * task belongs to the user's team "web" and the other is owned by someone else.
     */
    @Test fun viewsRankAndCount() {
        val today = LocalDate.now()
        val p = Store.now.projects[0].id
        Store.update {
            it.copy(entries = listOf(
                Entry(title = "irgendwann", project = p),
                Entry(title = "heute wichtig", project = p, due = today.toString(), prio = "hoch"),
                Entry(title = "überfällig", due = today.minusDays(2).toString()),
                Entry(title = "erledigt", project = p, done = true),
                Entry(title = "Idee", idea = true),
            ), cc = listOf(CcTask(7, "Web bauen", team = "web", status = "arbeit"),
                           CcTask(8, "Fremd", owner = "carla")),
            ccMe = "anna", teams = listOf(Team("web", "Web", listOf("anna", "ben"))))
        }
        val s = Store.now
        // Expected order: due today with high priority, then overdue, then the team's CC task,
        // then the undated entry. The done entry, the idea and the other owner's task are left
        // out.
        assertEquals(listOf("heute wichtig", "überfällig", "Web bauen", "irgendwann"), Views.next(s).map { it.title })
        assertEquals(2, Views.next(s, 2).size)
        val (open, done) = Views.project(s, p)
        assertEquals(listOf("heute wichtig", "irgendwann"), open.map { it.title })
        assertEquals(listOf("erledigt"), done.map { it.title })
        assertEquals(listOf("Web"), Views.clusters(Views.project(s, F_CC).first).map { it.first })
        // The F_ALL view is expected to hold five items across its open and done lists together.
        assertEquals(5, Views.project(s, F_ALL).let { it.first.size + it.second.size })
        val tiles = Views.tiles(s, false)
        assertEquals(listOf("Privat", "Projekte & Ideen", "CardCircle", "Eingang", "Ideen"), tiles.map { it.name })
        // The first tile covers p, with two open entries, and exactly one of them ("heute
        // wichtig") counts as urgent.
        assertEquals(2 to 1, tiles[0].open to tiles[0].urgent)
        assertEquals(2, Views.count(s))
        assertEquals("Heute", Dates.label(today.toString()))
    }

    /**
     * Pending ops must survive a restart through the file, yet they must never appear in the
     * export.
     */
    @Test fun storePersistsAndExportsWithoutOps() {
        Actions.capture(Host.ctx, "Bleibt", "eingang", false)
        Store.update { it.copy(ops = listOf(Op(action = "pm_move", body = JSONObject().put("id", 1)))) }
        assertTrue(File(Host.ctx.filesDir, "zentrale.json").isFile)
        // restart clears Store's in-memory state, so the Store.init that follows has to read
        // everything back from zentrale.json.
        Host.restart()
        Store.init(Host.ctx)
        assertEquals(listOf("Bleibt"), Store.now.entries.map { it.title })
        assertEquals(1, Store.now.ops.size)
        val export = JSONObject(Store.exportJson())
        assertFalse(export.has("ops"))
        assertEquals("Bleibt", export.getJSONArray("entries").getJSONObject(0).getString("title"))
    }
}
