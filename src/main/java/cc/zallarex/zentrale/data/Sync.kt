/*
 * Synchronises the local Store with the server; the periodic and the one-shot WorkManager job both
 * end in run, which holds one mutex so passes never overlap. A pass first sends the queued changes
 * in order, then pulls tasks, people and teams. Tasks created offline have negative temporary IDs,
 * which are replaced by the server ID once the server confirms them.
 */
package cc.zallarex.zentrale.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** CardCircle-Sync. Läuft als WorkManager-Job und auf Anstoß — beide über denselben
 *  Mutex, damit nie zwei Durchläufe nebeneinander laufen. */
object Sync {
    /**
     * The lock only serialises runs inside this process.
     */
    private val lock = Mutex()
    private var rejected = ""   // Meldung einer in diesem Durchlauf verworfenen Änderung
    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Periodischer Sync alle 15 Minuten, nur mit Netz. */
    fun schedule(ctx: Context) {
        // KEEP leaves an already scheduled periodic job untouched, so repeated calls do not reset
        // its timing.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "zentrale-sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(net).addTag(SyncWorker.AUTO).build(),
        )
    }

    /** Einmaliger Sync nach einer Sekunde; ersetzt einen noch wartenden. */
    fun now(ctx: Context) {
        // run would return at once without a token, so no job is queued.
        if (Secure(ctx).token.isBlank()) return   // kein Schlüssel, nichts zu tun
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "zentrale-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(net).setInitialDelay(1, TimeUnit.SECONDS).build(),
        )
    }

    /** false heißt: erneut versuchen (kein Netz, Serverfehler, 429). */
    suspend fun run(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            Store.init(ctx)
            val token = Secure(ctx).token
            if (token.isBlank()) return@withLock true
            try {
                rejected = ""
                flush(token)          // eigene Änderungen zuerst, sonst überfährt sie der Abzug
                fetch(token)
                // Reached only when flush and fetch both finished, which also clears an earlier
                // error but keeps the message of a change rejected in this pass.
                val at = System.currentTimeMillis()
                Store.update { it.copy(lastSync = at, syncMsg = rejected, syncOk = true, cardcircle = it.cardcircle.copy(lastCheck = at)) }
                true
            } catch (e: ApiError) {
                Store.update {
                    it.copy(syncMsg = if (e.code == 401) "App-Schlüssel ungültig. Bitte im CardCircle-Profil einen neuen erzeugen."
                                    else e.message ?: "Fehler ${e.code}", syncOk = false)
                }
                // A 503 or 429 yields false and a retry; a 401 or 404 yields true, since a retry
                // would fail the same way.
                !(e.code >= 500 || e.code == 429)
            } catch (_: IOException) {
                // The queue stays untouched and is sent on the next pass.
                Store.update { it.copy(syncMsg = "Kein Netz, Änderungen warten.", syncOk = false) }
                false
            }
        }
    }

    /** Schiebt die Warteschlange nach oben. Bei 400/404/422 wird die Änderung verworfen;
     *  bei anderen Fehlern bleibt sie, der nächste Durchlauf darf sie nehmen. */
    private fun flush(token: String) {
        while (true) {
            // The queue is reread each round because every success removes its head; a rethrown
            // error leaves the op first in line for the next run.
            val op = Store.now.ops.firstOrNull() ?: return
            // The copy keeps the stored body unchanged when _temp is removed.
            val body = JSONObject(op.body.toString())
            val temp = body.optInt("_temp", 0)
            body.remove("_temp")
            // An op is sent only if it is a pm_save with a temporary ID or its id is non-negative,
            // a missing id counting as 1; a non-pm_save op with id -3 is therefore dropped.
            if (!((op.action == "pm_save" && temp != 0) || body.optInt("id", 1) >= 0)) {
                // Bezieht sich auf eine lokale Aufgabe ohne echte ID: verwerfen
                drop(op)
                continue
            }
            try {
                val r = Api.call(token, op.action, body)
                if (temp != 0) {
                    // Falls back to 0 when the response carries no task id.
                    val real = r.optJSONObject("task")?.optInt("id") ?: 0
                    Store.update {
                        it.copy(
                            ops = it.ops.filter { o -> o.id != op.id }
                                .map { o -> if (o.body.optInt("id") == temp)
                                    o.copy(body = JSONObject(o.body.toString()).put("id", real)) else o },
                            cc = it.cc.map { t -> if (t.id == temp) t.copy(id = real) else t },
                        )
                    }
                } else drop(op)
            } catch (e: ApiError) {
                // These codes reject the change itself, so retrying would not help and the queue
                // moves on.
                if (e.code == 400 || e.code == 404 || e.code == 422) {
                    drop(op)
                    rejected = "Nicht übernommen: ${e.message ?: ""}"
                    Store.update { it.copy(syncMsg = rejected) }
                } else throw e   // übrige Fehler einen Stock höher behandeln
            }
        }
    }

    private fun drop(op: Op) = Store.update(false) { it.copy(ops = it.ops.filter { o -> o.id != op.id }) }

    /** Cockpit holen. Lokale, noch ungespeicherte Aufgaben (negative ID) mit offenen
     *  Änderungen überleben das Nachladen. */
    private fun fetch(token: String) {
        val d = Api.call(token, "pm_mine")
        val tasks = d.optJSONArray("tasks").mapObj(CcTask::of)
        val people = d.optJSONArray("people").mapObj { Person(it.getString("key"), it.optString("name")) }
        val teams = d.optJSONArray("teams").mapObj { t ->
            val m = t.optJSONArray("members")
            Team(t.getString("key"), t.optString("name"), if (m == null) emptyList()
                 else (0 until m.length()).map(m::getString))
        }
        // Server tasks replace the list; only negative-ID tasks still referenced by a queued op,
        // via _temp or id, survive in front of them.
        Store.update { s ->
            val local = s.cc.filter { it.id < 0 &&
                (s.ops.any { o -> o.body.optInt("_temp") == it.id || o.body.optInt("id") == it.id }) }
            s.copy(cc = local + tasks, ccMe = d.optString("me"), people = people.filter { it.key != "team" },
                   teams = teams)
        }
    }

    suspend fun comments(ctx: Context, id: Int): List<Comment> = withContext(Dispatchers.IO) {
        // Negative IDs exist only locally, so no request is made.
        if (id < 0) return@withContext emptyList()                 // lokale Aufgabe, noch nicht auf dem Server
        Api.call(Secure(ctx).token, "pm_comments&id=$id").optJSONArray("comments")
            .mapObj { Comment(it.optString("author"), it.optString("text"), it.optString("at")) }
    }
}
