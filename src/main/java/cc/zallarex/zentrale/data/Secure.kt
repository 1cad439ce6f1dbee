/*
 * Keeps one token string in EncryptedSharedPreferences under the key cc_token. The file is opened
 * once, when the object is constructed, and the token property then reads and writes it.
 */
package cc.zallarex.zentrale.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Token, verschlüsselt gespeichert. Lässt sich die Datei nicht öffnen, wird sie
 *  gelöscht und neu angelegt, statt zu crashen. */
class Secure(context: Context) {
    private val prefs: SharedPreferences = open(context)

    /**
     * The token is trimmed before it is stored, and apply writes it asynchronously.
     */
    var token: String
        get() = prefs.getString("cc_token", "") ?: ""
        set(v) { prefs.edit().putString("cc_token", v.trim()).apply() }

    /**
     * If creating the encrypted prefs fails, the file is deleted and creation is retried once. Any
     * stored token is lost, and a second failure propagates to the caller.
     */
    private fun open(c: Context): SharedPreferences =
        runCatching { create(c) }.getOrElse { c.deleteSharedPreferences(FILE); create(c) }

    private fun create(c: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            c, FILE,
            MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    companion object { const val FILE = "zentrale_secure" }
}
