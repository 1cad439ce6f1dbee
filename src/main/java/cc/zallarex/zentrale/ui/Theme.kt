/*
 * Defines the app's warm palette and wraps content in a light Material 3 theme built from it, with
 * serif headlines and system-font body text.
 */
package cc.zallarex.zentrale.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// --- Palette -----------------------------------------------------------------
val Cream = Color(0xFFF4EEE2)   // warmes, leicht getöntes Papier (Hintergrund)
val Paper = Color(0xFFFFFCF5)   // Oberflächen
val Ink = Color(0xFF1E2622)     // warmes Tannengrün-Schwarz (Text)
val Moss = Color(0xFF2F5847)    // tiefes Grün (Akzent / primary)
val Brass = Color(0xFFB08D57)   // gedecktes Messing (Betonung)
val Muted = Color(0xFF7D7669)   // gedämpfter Text
val Line = Color(0xFFE2D9C6)    // feine Trennlinien
val CcPink = Color(0xFFEE4599)
val CcNavy = Color(0xFF000A68)

// Editorialer Schnitt für Überschriften; Fließtext bleibt die gut lesbare Systemschrift.
val Serif = FontFamily.Serif

@Composable
fun ZTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built, so roles not set here keep the lightColorScheme defaults. Line
    // serves as both surfaceVariant and outline.
    val colors = lightColorScheme(
        primary = Moss,
        onPrimary = Paper,
        secondary = Brass,
        onSecondary = Ink,
        background = Cream,
        onBackground = Ink,
        surface = Paper,
        onSurface = Ink,
        surfaceVariant = Line,
        onSurfaceVariant = Muted,
        outline = Line,
    )
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            headlineLarge = TextStyle(fontFamily = Serif, fontWeight = FontWeight.SemiBold,
                fontSize = 34.sp, color = Ink),
            headlineSmall = TextStyle(fontFamily = Serif, fontWeight = FontWeight.SemiBold,
                fontSize = 24.sp, color = Ink),
            bodyLarge = TextStyle(fontSize = 18.sp, color = Ink, lineHeight = 26.sp),
            bodyMedium = TextStyle(fontSize = 15.sp, color = Ink, lineHeight = 21.sp),
            labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        ),
        content = content,
    )
}
