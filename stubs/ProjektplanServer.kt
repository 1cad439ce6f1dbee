/*
 * Stand-in for the CardCircle Projektplan server, which can't be had here. It answers the one
 * action endpoint the app calls (index.php?a=<action>, token in X-CC-Token, JSON bodies) with its
 * data in memory, seeded from projektplan.json beside it (people, teams, which token belongs to
 * whom, optional tasks, and the offered app build), and also serves the update feed (update.json)
 * and that build file. Run on its own: `main` with a port; tests start it in-process on port 0.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class ProjektplanServer(dataFile: File = File("stubs/projektplan.json"), port: Int = 0) {
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val dir = dataFile.absoluteFile.parentFile
    private val data = JSONObject(dataFile.readText())
    private val people = data.getJSONArray("people")
    private val teams = data.getJSONArray("teams")
    private val tokens = data.getJSONObject("tokens")
    private val tasks = mutableListOf<JSONObject>()
    private val comments = mutableMapOf<Int, MutableList<JSONObject>>()
    private var nextId = 1

    /** The offered build: versionName, versionCode and file (a file beside the data file). */
    @Volatile var update: JSONObject = data.getJSONObject("update")
    /** How many API calls arrived (any outcome). */
    @Volatile var calls = 0

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base get() = "http://127.0.0.1:${server.address.port}/api/index.php?a="

    init {
        val seed = data.optJSONArray("tasks") ?: JSONArray()
        for (i in 0 until seed.length()) create(seed.getJSONObject(i), seed.getJSONObject(i).optString("owner"))
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Copies of the tasks as the app would get them. */
    fun tasks(): List<JSONObject> = synchronized(this) { tasks.map { JSONObject(it.toString()) } }
    fun comments(id: Int): List<JSONObject> = synchronized(this) { comments[id].orEmpty().toList() }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        try {
            when {
                name == "index.php" -> { calls++; reply(ex, 200, api(ex)) }
                name == "update.json" -> reply(ex, 200, JSONObject().put("versionName", update.getString("versionName"))
                    .put("versionCode", update.getLong("versionCode")).put("url", update.getString("file")))
                name == update.getString("file") && File(dir, name).isFile -> send(ex, 200, File(dir, name).readBytes(), "application/vnd.android.package-archive")
                else -> throw Fail(404, "Nicht gefunden")
            }
        } catch (e: Fail) {
            reply(ex, e.code, JSONObject().put("error", e.message))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, j: JSONObject) =
        send(ex, code, j.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun api(ex: HttpExchange): JSONObject {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val me = tokens.optString(ex.requestHeaders.getFirst("X-CC-Token") ?: "")
        if (me.isBlank()) throw Fail(401, "App-Schlüssel unbekannt")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (ex.requestMethod == "POST" && text.isNotBlank()) JSONObject(text) else JSONObject()
        return when (q["a"]) {
            "pm_mine" -> {
                val mine = myTeams(me)
                JSONObject().put("tasks", JSONArray(tasks.filter { it.getString("owner") == me || it.getString("team") in mine }))
                    .put("people", people).put("teams", teams).put("me", me)
            }
            "pm_save" -> JSONObject().put("task", if (body.has("id")) change(task(body.getInt("id")), body) else create(body, me))
            "pm_move" -> {
                val t = task(body.getInt("id"))
                val status = body.optString("status")
                if (status !in STATUS) throw Fail(422, "Unbekannter Status: $status")
                t.put("status", status).put("done_at", if (status == "erledigt") LocalDate.now().toString() else "")
                JSONObject().put("task", t)
            }
            "pm_comment_add" -> {
                val t = task(body.getInt("id"))
                val c = body.optString("text").trim()
                if (c.isBlank()) throw Fail(422, "Text fehlt")
                comments.getOrPut(t.getInt("id")) { mutableListOf() }.add(JSONObject().put("author", name(me)).put("text", c)
                    .put("at", OffsetDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                t.put("cn", t.getInt("cn") + 1)
                JSONObject().put("ok", true)
            }
            "pm_comments" -> {
                val id = q["id"]?.toIntOrNull() ?: throw Fail(422, "id fehlt")
                task(id)
                JSONObject().put("comments", JSONArray(comments[id].orEmpty()))
            }
            else -> throw Fail(400, "Unbekannte Aktion: ${q["a"]}")
        }
    }

    private fun myTeams(me: String) = (0 until teams.length()).map { teams.getJSONObject(it) }
        .filter { t -> t.getJSONArray("members").let { m -> (0 until m.length()).any { m.getString(it) == me } } }
        .map { it.getString("key") }

    private fun name(key: String) = (0 until people.length()).map { people.getJSONObject(it) }
        .firstOrNull { it.getString("key") == key }?.optString("name") ?: key

    private fun task(id: Int) = tasks.firstOrNull { it.getInt("id") == id } ?: throw Fail(404, "Aufgabe $id nicht gefunden")

    private fun create(body: JSONObject, me: String): JSONObject {
        if (body.optString("title").isBlank()) throw Fail(422, "Titel fehlt")
        val t = JSONObject().put("id", nextId++).put("title", "").put("kind", "task").put("status", "offen")
            .put("owner", me).put("team", "").put("due", "").put("prio", "").put("goal", "").put("cn", 0)
            .put("parent", 0).put("done_at", "").put("area", "")
        tasks += t
        return change(t, body)
    }

    private fun change(t: JSONObject, body: JSONObject): JSONObject {
        if (body.has("status") && body.getString("status") !in STATUS) throw Fail(422, "Unbekannter Status")
        for (k in FIELDS) if (body.has(k)) t.put(k, body.get(k))
        return t
    }

    companion object {
        val STATUS = listOf("idee", "offen", "arbeit", "wartet", "erledigt")
        val FIELDS = listOf("title", "kind", "status", "owner", "team", "due", "prio", "goal", "parent", "area")
    }
}

/** `main [port] [data file]`: runs the stand-in until stopped and prints the address for -Dzentrale.api. */
fun main(args: Array<String>) {
    val s = ProjektplanServer(File(args.getOrElse(1) { "stubs/projektplan.json" }), args.getOrElse(0) { "8088" }.toInt()).start()
    println("Projektplan-Stand-in läuft: -Dzentrale.api=${s.base}")
}
