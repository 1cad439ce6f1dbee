/*
 * Starts the app under Robolectric, its host here, and prints what the screen shows. No test (mvn
 * test leaves it out); run it as
 *   mvn test -Dtest=Launch [-Dzentrale.api=<stand-in address>] [-Dintent=share:TEXT|neu|sprechen|open:KEY|project:ID]
 */
package cc.zallarex.zentrale

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, but its one method only prints the semantics tree and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Host.prepare()
        // The grant comes before launch, so the sprechen path can start dictation without first
        // asking for the microphone.
        shadowOf(Host.ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The intent system property picks the entry intent; when it is absent or matches no
        // branch, the launcher intent from the else branch is used.
        val arg = System.getProperty("intent", "")
        val intent = when {
            // For share:Hallo the intent is a text/plain ACTION_SEND with EXTRA_TEXT Hallo;
            // substringAfter cuts at the first colon, so later colons stay in the text.
            arg.startsWith("share:") -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg.substringAfter(':'))
            arg == "neu" || arg == "sprechen" -> Intent(Intent.ACTION_VIEW, Uri.parse("zentrale://$arg"))
            // For open:L:5 the intent gets a String extra named open with value L:5, because both
            // substring calls split at the first colon.
            arg.startsWith("open:") || arg.startsWith("project:") -> Intent().putExtra(arg.substringBefore(':'), arg.substringAfter(':'))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        Host.launch(intent).use {
            compose.mainClock.advanceTimeBy(1000)
            // A depth of Int.MAX_VALUE prints the whole tree rather than only its upper levels.
            println(compose.onRoot().printToString(Int.MAX_VALUE))
        }
    }
}
