/*
 * Provides voice dictation for text fields. appendSpoken merges a recognized chunk into existing
 * text. VoiceButton wraps a Dictation recognizer in a round toggle with permission handling, a
 * pulsing recording dot and a live line of partial results. Dictation reports final text, partial
 * text and on/off state through three callbacks that write into this composable's state, and the
 * UI renders only from that state. Recording starts only once RECORD_AUDIO is held, either already
 * or after the launcher grants it.
 */
package cc.zallarex.zentrale.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Diktieraufnahme-Rot — Aufnahme IST rot
val rec = Color(0xFFB3261E)

/** Neue Spracheingabe an bestehenden Text ANHÄNGEN (nie ersetzen). Der erste Buchstabe
 *  des neuen Stücks wird großgeschrieben. Endet der bisherige Text mit einem Zeilenumbruch,
 *  wird direkt angehängt; nach einem Satzzeichen mit Leerzeichen, sonst wird der Satz
 *  mit ". " abgeschlossen.
 */
fun appendSpoken(old: String, chunk: String): String {
    // der erste Buchstabe des diktierten Stücks wird großgeschrieben
    val c = chunk.trim().let { s -> if (s.isEmpty()) s else s.replaceFirstChar { it.uppercase() } }
    // A blank old text is replaced outright, so old "  " plus chunk "hallo" gives "Hallo".
    if (old.isBlank()) return c
    val connector = when {
        old.endsWith("\n") -> ""                                        // neue Zeile langt
        // The check uses the trimmed text, so trailing spaces are ignored: "Fertig.  " counts as a
        // closed sentence, and "Hallo!" plus "wie" gives "Hallo! Wie".
        old.trimEnd().lastOrNull() in listOf('.', '!', '?', ':') -> " " // geschlossener Satz
        else -> ". "                                                    // mitten im Gedanken
    }
    // Trailing whitespace of old is dropped before the connector, so "Notiz " plus "morgen" gives
    // "Notiz. Morgen"; a closing newline stays, so the chunk starts the new line.
    return (if (old.endsWith("\n")) old else old.trimEnd()) + connector + c
}

/**
 * Spracheingabe-Button mit winziger Diktat-Leiste. Fragt die Mikrofon-Berechtigung und
 * benachrichtigt die Elternkomponente über Aufnahme-Anfang/-Ende.
 */
@Composable
fun VoiceButton(
    onText: (String) -> Unit,
    /** Wird der Wert geändert und ist größer 0, startet der Button das Diktat per Code. */
    autoStart: Int = 0,
    /** Größerer Knopf. */
    large: Boolean = false,
    onActiveChange: (Boolean) -> Unit = {},
) {
    val ctx = LocalContext.current
    var active by remember { mutableStateOf(false) }
    var partial by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // stets aktueller Text-Empfänger, auch nach Neukomposition
    val currentOnText = rememberUpdatedState(onText)
    // Aufnahme-Anfang/-Ende live an die Elternkomponente melden
    val currentOnActiveChange = rememberUpdatedState(onActiveChange)
    // Remembered without keys, so one Dictation lives per composition instance. Its callbacks read
    // the rememberUpdatedState holders, so newer onText and onActiveChange lambdas from
    // recomposition still receive the results.
    val dictation = remember {
        Dictation(ctx,
            onText = { t -> currentOnText.value(t) },
            onPartial = { partial = it },
            onState = { on, m -> active = on; msg = m; currentOnActiveChange.value(on) })
    }
    // Runs once per instance. On leaving composition it releases the recognizer and reports
    // inactive, so the parent is not left believing a recording is still running.
    DisposableEffect(Unit) {
        onDispose { dictation.destroy(); currentOnActiveChange.value(false) } }

    // Used only when permission is missing. A grant starts dictation from this callback, while a
    // denial only sets the hint message.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) dictation.start()
        else msg = "Ohne Mikrofon-Erlaubnis geht Diktieren nicht"
    }
    // A tap while active stops the recording. Otherwise it starts directly if RECORD_AUDIO is
    // already granted, or asks for it, in which case the start happens later in the launcher
    // result.
    fun toggle() {
        if (active) { dictation.stop(); return }
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) dictation.start() else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Autostart: Wert geändert → Diktat starten, aber nie in eine bereits laufende
    // Aufnahme hineinstarten.
    LaunchedEffect(autoStart) {
        // The effect reruns on every change of autoStart, so the parent triggers dictation by
        // raising a counter. Values of 0 or below do nothing, and the active check keeps toggle
        // from stopping a running recording.
        if (autoStart > 0 && !active) toggle()
    }
    // Live-Aufnahme-Puls (Rot wie die Aufnahme)
    val pulse = rememberInfiniteTransition(label = "rec")
    // The alpha swings from 1 to 0.35 over 700 ms and back, forever. It is applied only to the dot
    // shown while active.
    val pulseA by pulse.animateFloat(1f, 0.35f, animationSpec = infiniteRepeatable(
        animation = tween(700), repeatMode = RepeatMode.Reverse), label = "a")

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The circle is 58 dp when large and 48 dp otherwise. It turns red with a stop sign
            // while recording.
            Box(
                Modifier.size(if (large) 58.dp else 48.dp).clip(CircleShape)
                    .background(if (active) rec else moss)
                    .clickable { toggle() },
                contentAlignment = Alignment.Center,
            ) { Text(if (active) "■" else "🎙", color = paper, fontSize = (if (large) 24 else 20).sp) }
            if (active) {
                Spacer(Modifier.width(10.dp))
                Box(Modifier.size(10.dp).clip(CircleShape).alpha(pulseA).background(rec))
                Spacer(Modifier.width(6.dp))
                Text("Ich höre zu … tippen zum Stoppen", color = rec, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
        // winzige Live-Leiste mit dem, was erkannt wird
        if (active && partial.isNotBlank()) {
            // Shown only while recording and only when the recognizer has delivered non-blank
            // partial text.
            Text(partial, color = muted, fontSize = 16.sp,
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)))
        }
        // The message comes from Dictation's state callback or from a denied permission, and it
        // stays visible until one of them overwrites it.
        if (msg.isNotBlank()) Text(msg, color = brass, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
