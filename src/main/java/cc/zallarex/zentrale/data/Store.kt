/*
 * Holds the whole app state in one StateFlow and mirrors every change to a JSON file in filesDir.
 * init must run first, because it sets the context and file and loads the stored state; update
 * before init throws when save touches the unset file. load and save share one key layout, with cc
 * data under "cc" and preferences under "prefs".
 */
package cc.zallarex.zentrale.data

import android.app.backup.BackupManager
import android.content.Context
import cc.zallarex.zentrale.widget.Widgets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Kernspeicher: hält den Zustand als StateFlow und persistiert bei jeder Änderung
 *  JSON in filesDir (überlebt Kill/Reboot). Backups laufen über Android-Backup. */
object Store {
    private lateinit var app: Context
    private lateinit var file: File

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    val now: AppState get() = _state.value

    fun init(ctx: Context) {
        synchronized(this) {
            // Later calls return at once, so the state loaded the first time is never replaced.
            if (::file.isInitialized) return
            app = ctx.applicationContext
            file = File(app.filesDir, "zentrale.json")
            _state.value = load()
        }
    }

    /** Ändert den Zustand (f liest den alten, liefert den neuen) und speichert.
     *  Mit refresh werden danach die Widgets aktualisiert. */
    fun update(refresh: Boolean = true, f: (AppState) -> AppState) {
        // Under the lock, reading, transforming and saving happen as one step, so concurrent
        // update calls keep each other's changes and the file is written in state order.
        synchronized(this) {
            _state.value = f(_state.value)
            save(_state.value)
        }
        // Widgets are refreshed outside the lock, so the refresh does not block other updates.
        if (refresh) Widgets.refresh(app)
    }

    private fun load(): AppState {
        // A missing or unparsable file gives a fresh state with two default projects; they are
        // written only at the next update.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return AppState(
            projects = listOf(
                Project(name = "Privat", color = 0xFF2F5847),
                Project(name = "Projekte & Ideen", color = 0xFFB08D57),
            ),
        )
        // Absent sections become empty objects, so the opt reads below fall back to their
        // defaults.
        val cc = root.optJSONObject("cc") ?: JSONObject()
        val prefs = root.optJSONObject("prefs") ?: JSONObject()
        // A person or team without a key makes getString throw, and the exception propagates out
        // of init; syncOk defaults to true and nextTemp to -1.
        return AppState(
            entries = root.optJSONArray("entries").mapObj { Entry.of(it) },
            projects = root.optJSONArray("projects").mapObj { Project.of(it) },
            cc = cc.optJSONArray("tasks").mapObj { CcTask.of(it) },
            ccMe = cc.optString("me"),
            people = cc.optJSONArray("people").mapObj { Person(it.getString("key"), it.optString("name")) },
            teams = cc.optJSONArray("teams").mapObj { t ->
                Team(t.getString("key"), t.optString("name"),
                    t.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList())
            },
            ccMeOverride = prefs.optString("ccMe"),
            showTeam = prefs.optBoolean("showTeam"),
            cardcircle = CardCircleCheck(prefs.optBoolean("autoCheck", true), prefs.optLong("lastCheck").takeIf { it > 0 }),
            ops = root.optJSONArray("ops").mapObj { Op.of(it) },
            lastSync = root.optLong("lastSync"),
            syncMsg = root.optString("syncMsg"),
            syncOk = root.optBoolean("syncOk", true),
            nextTemp = root.optInt("nextTemp", -1),
        )
    }

    private fun save(s: AppState) {
        val root = JSONObject()
            .put("v", 1)
            .put("entries", JSONArray(s.entries.map { it.json() }))
            .put("projects", JSONArray(s.projects.map { it.json() }))
            .put("cc", JSONObject()
                .put("tasks", JSONArray(s.cc.map { it.json() }))
                .put("me", s.ccMe)
                .put("people", JSONArray(s.people.map { JSONObject().put("key", it.key).put("name", it.name) }))
                .put("teams", JSONArray(s.teams.map {
                    JSONObject().put("key", it.key).put("name", it.name).put("members", JSONArray(it.members))
                })))
            .put("prefs", JSONObject().put("ccMe", s.ccMeOverride).put("showTeam", s.showTeam)
                .put("autoCheck", s.cardcircle.autoCheck).put("lastCheck", s.cardcircle.lastCheck ?: 0L))
            .put("ops", JSONArray(s.ops.map { it.json() }))
            .put("lastSync", s.lastSync)
            .put("syncMsg", s.syncMsg)
            .put("syncOk", s.syncOk)
            .put("nextTemp", s.nextTemp)
        // Writing to a temp file and renaming it keeps the old file intact if writing fails
        // midway. If the rename fails, the file is overwritten directly and the temp file is
        // removed.
        val tmp = File(file.parentFile, "zentrale.json.tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(file)) { file.writeText(root.toString()); tmp.delete() }
        // A failed backup notification is ignored, so saving still succeeds.
        runCatching { BackupManager(app).dataChanged() }
    }

    /** JSON-Export des gespeicherten Zustands ohne "ops"; bei Fehlern "{}". */
    fun exportJson(): String = runCatching { JSONObject(file.readText()).also { it.remove("ops") }.toString(2) }
        .getOrDefault("{}")
}
