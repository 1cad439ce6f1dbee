/*
 * Dictation on Android's own speech recognizer: German, with partial results. It reports through
 * three callbacks: final text, the live partial text, and on/off with a short message when it ends
 * without text. Where the device has no recognizer it says so instead of starting.
 */
package cc.zallarex.zentrale.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Holds at most one SpeechRecognizer, which start creates once and reuses for later dictations
 * until destroy is called. onState(true, "") means listening has begun. onState(false, msg) means
 * it has ended, with an empty msg after a successful result.
 */
class Dictation(
    private val ctx: Context,
    private val onText: (String) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onState: (Boolean, String) -> Unit,
) {
    /**
     * Null until the first start on a device that has a recognizer, and null again after destroy.
     */
    private var recognizer: SpeechRecognizer? = null

    fun start() {
        // This check comes before anything is created, so on a device without recognition only the
        // message reaches onState and no recognizer is built.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            onState(false, "Keine Spracherkennung auf diesem Gerät"); return
        }
        // The listener is attached only when a recognizer is created; a reused one keeps it.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(ctx).also {
            it.setRecognitionListener(listener); recognizer = it
        }
        // With partial results on, onPartialResults feeds onPartial while the user is still
        // speaking.
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    /** Beendet das Zuhören; das Endergebnis kommt noch. */
    fun stop() { recognizer?.stopListening() }

    /**
     * Nulling the field after destroy makes the next start build a new recognizer instead of
     * reusing the destroyed one.
     */
    fun destroy() { recognizer?.destroy(); recognizer = null }

    /**
     * Takes the first string of the result list; a missing bundle or list gives an empty string.
     */
    private fun best(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = onState(true, "")
        override fun onPartialResults(partialResults: Bundle?) = onPartial(best(partialResults))
        override fun onResults(results: Bundle?) {
            val t = best(results)
            // A blank final result ends the session with the same message as ERROR_NO_MATCH and
            // leaves the partial text as it was.
            if (t.isBlank()) { onState(false, "Nichts verstanden"); return }
            // The order is final text first, then the partial line cleared, then listening
            // reported off with no message.
            onText(t); onPartial(""); onState(false, "")
        }
        // Every error ends the session; codes not listed here show their number in the message.
        override fun onError(error: Int) = onState(false, when (error) {
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Nichts verstanden"
            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Spracherkennung braucht Netz"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Ohne Mikrofon-Erlaubnis geht Diktieren nicht"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Spracherkennung ist beschäftigt"
            else -> "Diktat abgebrochen (Fehler $error)"
        })
        // The remaining callbacks are not used.
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
