/*
 * Drives dictation through the microphone button next to the capture field. Recognizer callbacks
 * are fired by hand through Robolectric's ShadowSpeechRecognizer, and each callback step is
 * followed by waitForIdle so the screen catches up before the next assertion. The tests cover a
 * spoken chunk joined onto typed text, a denied permission, a recognizer error and a device
 * without recognition. appendSpokenRules checks on its own the function that joins spoken text
 * onto typed text.
 */
package cc.zallarex.zentrale

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import cc.zallarex.zentrale.Host.shows
import cc.zallarex.zentrale.Host.tap
import cc.zallarex.zentrale.ui.appendSpoken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = Host.prepare()

    private fun grant() = shadowOf(Host.ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    /**
     * Each tap creates a new recognizer, so this reads the latest one after every tap.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Wraps one hypothesis in the bundle shape that results callbacks carry.
     */
    private fun said(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    /**
     * The first text field on home is the capture field.
     */
    private fun field() = compose.onAllNodes(hasSetTextAction())[0]
    private fun then(step: () -> Unit) { step(); compose.waitForIdle() }

    @Test fun spokenChunkIsAppendedWhileTheRecordingLineShows() = Host.launch().use {
        grant()
        field().performTextInput("Einkauf")
        compose.tap("🎙")
        then { recognizer().triggerOnReadyForSpeech(Bundle()) }
        // The recording line appears once the recognizer reports it is ready.
        assertTrue(compose.shows("Ich höre zu … tippen zum Stoppen"))
        then { recognizer().triggerOnPartialResults(said("milch")) }
        // The partial result shows on screen but is not yet written into the field.
        assertTrue(compose.shows("milch"))
        then { recognizer().triggerOnResults(said("milch holen")) }
        // The final result is capitalised and joined after a full stop, and the recording line
        // then goes away.
        field().assertTextEquals("Einkauf. Milch holen")
        assertFalse(compose.shows("Ich höre zu … tippen zum Stoppen"))
    }

    @Test fun deniedPermissionIsExplained() {
        Host.launch().use { scenario ->
            compose.tap("🎙")
            scenario.onActivity { a ->
                val request = shadowOf(a).lastRequestedPermission
                assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForIdle()
            assertTrue(compose.shows("Ohne Mikrofon-Erlaubnis geht Diktieren nicht"))
        }
    }

    @Test fun recognizerErrorsAndAMissingRecognizerAreShown() = Host.launch().use {
        grant()
        compose.tap("🎙")
        then { recognizer().triggerOnReadyForSpeech(Bundle()) }
        then { recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertTrue(compose.shows("Nichts verstanden"))
        assertFalse(compose.shows("Ich höre zu … tippen zum Stoppen"))
        // With the recognition service's resolve info removed, the device has no recognizer, and
        // the next tap says so.
        shadowOf(Host.ctx.packageManager).removeResolveInfosForIntent(Intent(RecognitionService.SERVICE_INTERFACE), "com.example.speech")
        compose.tap("🎙")
        assertTrue(compose.shows("Keine Spracherkennung auf diesem Gerät"))
    }

    @Test fun appendSpokenRules() {
        // Blank text gives only the trimmed, capitalised chunk. A trailing newline is kept and
        // gets no full stop. Spaces after a full stop shrink to one. An exclamation mark also ends
        // a sentence. Text without an end mark gets a full stop.
        assertEquals("Hallo", appendSpoken("  ", " hallo "))
        assertEquals("Liste\nMilch", appendSpoken("Liste\n", "milch"))
        assertEquals("Fertig. Weiter", appendSpoken("Fertig.  ", "weiter"))
        assertEquals("Hallo! Wie", appendSpoken("Hallo!", "wie"))
        assertEquals("Notiz. Morgen", appendSpoken("Notiz ", "morgen"))
    }
}
