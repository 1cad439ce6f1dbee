/*
 * Sends authenticated requests to the server's action endpoint through one shared OkHttp client,
 * returns the parsed JSON reply and turns HTTP failures into ApiError.
 */
package cc.zallarex.zentrale.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Zentrale API-Basis für die App. */
object Api {
    const val BASE = "https://zentrale.example/api/index.php?a="
    /** BASE, oder die Adresse aus der System-Property zentrale.api (z. B. ein Server auf diesem Rechner). */
    val base: String get() = System.getProperty("zentrale.api") ?: BASE
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json".toMediaType()

    /**
     * Ruft eine API-Action mit X-CC-Token auf.
     * [body] null → GET, sonst POST mit JSON.
     */
    fun call(token: String, action: String, body: JSONObject? = null): JSONObject {
        val b = Request.Builder()
            .url("$base$action")
            .header("X-CC", "1")
            .header("X-CC-Token", token)
            .header("User-Agent", "Zentrale-App")
        if (body != null) b.post(body.toString().toRequestBody(JSON))
        client.newCall(b.build()).execute().use { r ->
            val s = r.body?.string()
            // An empty or non-JSON body becomes an empty object, so a successful call always
            // returns some JSONObject.
            val j = runCatching { JSONObject(s ?: "") }.getOrElse { JSONObject() }
            // On a non-2xx status the server's "error" field becomes the message; if it is blank,
            // a status of 500 gives "Fehler 500".
            if (!r.isSuccessful) throw ApiError(r.code, j.optString("error").ifBlank { "Fehler ${r.code}" })
            return j
        }
    }
}
