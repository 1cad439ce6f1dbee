/*
 * Self-update over the app's own server: the feed update.json lies beside Api's endpoint (so the
 * zentrale.api setting moves it too) and names the offered version and its build file. install
 * downloads that file through Api's client and commits it to a PackageInstaller session; the
 * system's answer comes back to InstallStatus, which shows the confirmation the system asks for.
 */
package cc.zallarex.zentrale.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

object Updater {
    /** Ein angebotener Build: angezeigter Name, Versionscode und woher er geladen wird. */
    data class Info(val version: String, val code: Long, val url: String)

    private fun feed() = Api.base.substringBefore("index.php") + "update.json"

    private fun get(url: String): ByteArray =
        Api.client.newCall(Request.Builder().url(url).header("User-Agent", "Zentrale-App").build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("Download fehlgeschlagen (HTTP ${r.code})")
            r.body.bytes()
        }

    private fun installedCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    fun installedName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /** Neuerer Build laut Feed, sonst null; wirft, wenn der Feed nicht erreichbar ist. */
    fun checkNow(ctx: Context): Info? {
        val url = feed()
        val j = JSONObject(String(get(url)))
        val code = j.getLong("versionCode")
        if (code <= installedCode(ctx)) return null
        return Info(j.getString("versionName"), code, url.toHttpUrl().resolve(j.getString("url")).toString())
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(ctx: Context) {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun install(ctx: Context, info: Info) {
        val bytes = get(info.url)
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { s ->
            s.openWrite("zentrale.apk", 0, bytes.size.toLong()).use { it.write(bytes); s.fsync(it) }
            val done = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallStatus::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(done.intentSender)
        }
    }
}

/** Antwort des Installers: verlangt er eine Bestätigung, wird sie gezeigt, sonst steht das Ergebnis im Status. */
class InstallStatus : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                @Suppress("DEPRECATION") (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
                    ?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            PackageInstaller.STATUS_SUCCESS -> AutoUpdate.status.value = ""
            else -> AutoUpdate.status.value =
                "Update fehlgeschlagen: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""}"
        }
    }
}
