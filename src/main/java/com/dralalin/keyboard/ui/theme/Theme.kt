/*
 * Supplies the keyboard's Material 3 theme: one fixed light color scheme built from the Mari
 * palette, plus the shared Typography. A second entry point forwards to the first, so either one
 * wraps content the same way.
 */
package com.dralalin.keyboard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the lightColorScheme defaults. onBackground reuses MariOnSurface, so
 * text on the background and text on surfaces share one color.
 */
private val LightColorScheme = lightColorScheme(
    primary = MariPrimary,
    onPrimary = MariOnPrimary,
    primaryContainer = MariPrimaryContainer,
    onPrimaryContainer = MariOnPrimaryContainer,
    secondary = MariSecondary,
    onSecondary = MariOnSecondary,
    secondaryContainer = MariSecondaryContainer,
    onSecondaryContainer = MariOnSecondaryContainer,
    tertiary = MariTertiary,
    onTertiary = MariOnTertiary,
    tertiaryContainer = MariTertiaryContainer,
    onTertiaryContainer = MariOnTertiaryContainer,
    background = MariBackground,
    onBackground = MariOnSurface,
    surface = MariSurface,
    onSurface = MariOnSurface,
    surfaceVariant = MariSurfaceVariant,
    onSurfaceVariant = MariOnSurfaceVariant,
    outline = MariOutline,
    outlineVariant = MariOutlineVariant,
)

@Composable
fun MariKeyboardTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = LightColorScheme,  // Always light
        typography = Typography,
        content = content
    )
}

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Passes both arguments through unchanged, so callers of either function get the identical
    // theme.
    MariKeyboardTheme(darkTheme = darkTheme, content = content)

}
