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
val cream = Color(0xFFF4EEE2)   // warmes, leicht getöntes Papier (Hintergrund)
val paper = Color(0xFFFFFCF5)   // Oberflächen
val ink = Color(0xFF1E2622)     // warmes Tannengrün-Schwarz (Text)
val moss = Color(0xFF2F5847)    // tiefes Grün (Akzent / primary)
val brass = Color(0xFFB08D57)   // gedecktes Messing (Betonung)
val muted = Color(0xFF7D7669)   // gedämpfter Text
val line = Color(0xFFE2D9C6)    // feine Trennlinien
val ccPink = Color(0xFFEE4599)
val ccNavy = Color(0xFF000A68)

// Editorialer Schnitt für Überschriften; Fließtext bleibt die gut lesbare Systemschrift.
val serif = FontFamily.Serif

@Composable
fun ZTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built, so roles not set here keep the lightColorScheme defaults. line
    // serves as both surfaceVariant and outline.
    val colors = lightColorScheme(
        primary = moss,
        onPrimary = paper,
        secondary = brass,
        onSecondary = ink,
        background = cream,
        onBackground = ink,
        surface = paper,
        onSurface = ink,
        surfaceVariant = line,
        onSurfaceVariant = muted,
        outline = line,
    )
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            headlineLarge = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold,
                fontSize = 34.sp, color = ink),
            headlineSmall = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold,
                fontSize = 24.sp, color = ink),
            bodyLarge = TextStyle(fontSize = 18.sp, color = ink, lineHeight = 26.sp),
            bodyMedium = TextStyle(fontSize = 15.sp, color = ink, lineHeight = 21.sp),
            labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        ),
        content = content,
    )
}
