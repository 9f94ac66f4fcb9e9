/*
 * Defines a dark and a light Material 3 color scheme, applies one of them according to the system
 * dark-mode setting, and maps each assistant Phase to a color. GaryTheme wraps the app content in
 * MaterialTheme. phaseColor reads MaterialTheme.colorScheme, so inside GaryTheme's content it
 * resolves to whichever scheme GaryTheme picked.
 */
package com.misalia.assistant.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.misalia.assistant.data.Phase

/**
 * Dark scheme; any role not named here keeps darkColorScheme's default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9D8FFF),
    onPrimary = Color(0xFF16103A),
    primaryContainer = Color(0xFF2B2560),
    onPrimaryContainer = Color(0xFFE4DFFF),
    secondary = Color(0xFF4FD1C5),
    onSecondary = Color(0xFF00201C),
    secondaryContainer = Color(0xFF113B37),
    onSecondaryContainer = Color(0xFFB8F2EA),
    tertiary = Color(0xFFF6AD55),
    onTertiary = Color(0xFF2B1700),
    background = Color(0xFF0D0F14),
    onBackground = Color(0xFFE7E9F0),
    surface = Color(0xFF0D0F14),
    onSurface = Color(0xFFE7E9F0),
    surfaceVariant = Color(0xFF222737),
    onSurfaceVariant = Color(0xFFA6ACBF),
    error = Color(0xFFFF7A7A),
    onError = Color(0xFF330000),
    errorContainer = Color(0xFF3D1519),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF424A61),
    outlineVariant = Color(0xFF2A3040),
    surfaceContainer = Color(0xFF161922),
    surfaceContainerHigh = Color(0xFF1C2029),
    surfaceContainerHighest = Color(0xFF232836),
    surfaceContainerLow = Color(0xFF12141B),
    surfaceContainerLowest = Color(0xFF0A0C10),
)

/**
 * Light counterpart that overrides the same roles, so a mode switch changes every customised role
 * together.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF5B4BDB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4DFFF),
    onPrimaryContainer = Color(0xFF1A1050),
    secondary = Color(0xFF13897D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC9F3EC),
    onSecondaryContainer = Color(0xFF00201C),
    tertiary = Color(0xFFB86E12),
    onTertiary = Color.White,
    background = Color(0xFFF6F7FB),
    onBackground = Color(0xFF161922),
    surface = Color(0xFFF6F7FB),
    onSurface = Color(0xFF161922),
    surfaceVariant = Color(0xFFE6E8F2),
    onSurfaceVariant = Color(0xFF555B6E),
    error = Color(0xFFC62828),
    onError = Color.White,
    errorContainer = Color(0xFFFFE3E0),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFFA0A6B8),
    outlineVariant = Color(0xFFDADDE8),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F1F7),
    surfaceContainerHighest = Color(0xFFE9EBF3),
    surfaceContainerLow = Color(0xFFFBFBFE),
    surfaceContainerLowest = Color.White,
)

/**
 * isSystemInDarkTheme is read during composition, so a change of system mode recomposes this and
 * swaps the scheme.
 */
@Composable
fun GaryTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}

/**
 * The when has no else branch, so adding a Phase constant will not compile until it gets a color
 * here.
 */
@Composable
fun phaseColor(phase: Phase): Color = when (phase) {
    Phase.LISTENING -> MaterialTheme.colorScheme.secondary
    Phase.THINKING -> MaterialTheme.colorScheme.tertiary
    // A fixed color outside the scheme, identical in light and dark mode.
    Phase.SPEAKING -> Color(0xFFF472B6)
    Phase.WAITING -> MaterialTheme.colorScheme.primary
    // Stopped and loading share the neutral outline color.
    Phase.STOPPED, Phase.LOADING -> MaterialTheme.colorScheme.outline
}
