/*
 * Shared click parameter key and colour palette for the widget.
 */
package cc.zallarex.zentrale.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.action.ActionParameters
import androidx.glance.unit.ColorProvider

/**
 * ToggleAction reads the key to toggle under this name.
 */
internal val KEY = ActionParameters.Key<String>("key")

internal val cream = ColorProvider(Color(0xFFF4EEE2))
internal val paper = ColorProvider(Color(0xFFFFFCF5))
internal val ink = ColorProvider(Color(0xFF1E2622))
internal val muted = ColorProvider(Color(0xFF7D7669))
internal val white = ColorProvider(Color(0xFFFFFCF5))

/**
 * Raw Colors, not ColorProviders.
 */
internal val moss = Color(0xFF2F5847)
internal val brass = Color(0xFFB08D57)
