/*
 * Shared keys for projects, priorities and CC phases, plus a phase-name lookup and a tolerant
 * reader for JSON object arrays.
 */
package cc.zallarex.zentrale.data

import org.json.JSONArray
import org.json.JSONObject

const val CC = "cc"
const val INBOX = "eingang"
const val NEW_PROJECT = "neues-projekt"

/** Wichtigkeit eines Eintrags. */
val PRIOS = listOf("hoch" to "Wichtig", "mittel" to "Mittel", "niedrig" to "Nebenbei")

/** Die festen CC-Phasen. */
val CC_STATUS = listOf(
    "idee" to "Idee", "offen" to "Offen", "arbeit" to "In Arbeit",
    "wartet" to "Wartet", "erledigt" to "Erledigt"
)

/**
 * An unknown key is returned unchanged, so "foo" shows as "foo".
 */
fun ccStatusName(s: String): String = CC_STATUS.firstOrNull { it.first == s }?.second ?: s

/** Iteriert ein JSONArray defensiv: nicht auslesbare (oder quer belegte)
 *  Objekte werden übersprungen statt eines Fehlers. */
fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>()
    for (i in 0 until length()) {
        // If the element is not an object, or f throws, that index is skipped. If f returns null,
        // the result is dropped.
        runCatching { f(getJSONObject(i)) }.getOrNull()?.let { out += it }
    }
    return out
}
