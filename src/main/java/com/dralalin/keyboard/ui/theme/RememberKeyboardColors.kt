/*
 * Produces the concrete color set the keyboard draws with from a chosen theme style. Most styles
 * are copied field by field from the enum, with a key shadow added. MATERIAL_YOU on API 31+
 * instead takes its colors from the system's wallpaper-based scheme. In that case light or dark
 * follows the system setting. On older devices MATERIAL_YOU falls back to the default dark
 * palette.
 */
package com.dralalin.keyboard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Passes every enum color through unchanged. keyShadow is the only value computed here, and it is
 * chosen by isDark.
 */
fun KeyboardThemeStyle.staticColors(): KeyboardColors =
    KeyboardColors(
        keyboardBackground = keyboardBackground,
        keyBackground = keyBackground,
        keyTextColor = keyTextColor,
        actionKeyBackground = actionKeyBackground,
        actionKeyTextColor = actionKeyTextColor,
        accentColor = accentColor,
        candidateBarBackground = candidateBarBackground,
        candidateTextColor = candidateTextColor,
        isDark = isDark,
        hintTextColor = hintTextColor,
        enterKeyBackground = enterKeyBackground,
        enterKeyTextColor = enterKeyTextColor,
        previewBackground = previewBackground,
        separatorColor = separatorColor,
        keyShadow = if (isDark) {
            // Dark palettes get a translucent black shadow. Light palettes get a grey one at a
            // higher alpha so it still shows on pale keys.
            Color.Black.copy(alpha = 0.35f)
        } else {
            Color(0xFF8E9099).copy(alpha = 0.45f)
        },
    )

/**
 * VERSION_CODES.S is API 31, the first level with the dynamic color scheme functions. The getter
 * re-reads the SDK level on each access.
 */
val dynamicColorSupported: Boolean
    get() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S

@Composable
fun rememberKeyboardColors(style: KeyboardThemeStyle): KeyboardColors {
    // Only MATERIAL_YOU on a supported device takes this branch. Every other case reaches the
    // static remember below.
    if (style == KeyboardThemeStyle.MATERIAL_YOU && dynamicColorSupported) {
        // Darkness here comes from the system setting, not from the style's own isDark, which is
        // false for MATERIAL_YOU.
        val dynamicDark = isSystemInDarkTheme()
        val context = LocalContext.current
        // The scheme is rebuilt only when dark mode or the context changes, not on every
        // recomposition.
        return remember(dynamicDark, context) {
            val scheme = if (dynamicDark) {
                dynamicDarkColorScheme(context)
            } else {
                dynamicLightColorScheme(context)
            }
            KeyboardColors(
                keyboardBackground = if (dynamicDark) {
                    scheme.surfaceContainerLowest
                } else {
                    scheme.surfaceContainerHigh
                },
                keyBackground = if (dynamicDark) {
                    scheme.surfaceContainerHighest
                } else {
                    scheme.surfaceContainerLowest
                },
                keyTextColor = scheme.onSurface,
                actionKeyBackground = scheme.secondaryContainer,
                actionKeyTextColor = scheme.onSecondaryContainer,
                accentColor = scheme.primary,
                candidateBarBackground = if (dynamicDark) {
                    scheme.surfaceContainerLowest
                } else {
                    scheme.surfaceContainerHigh
                },
                candidateTextColor = scheme.onSurface,
                isDark = dynamicDark,
                hintTextColor = scheme.onSurfaceVariant,
                enterKeyBackground = scheme.primary,
                enterKeyTextColor = scheme.onPrimary,
                previewBackground = scheme.surfaceContainerHighest,
                separatorColor = scheme.outlineVariant,
                keyShadow = if (dynamicDark) {
                    Color.Black.copy(alpha = 0.35f)
                } else {
                    // The light shadow uses the scheme's outline color, so it follows the
                    // wallpaper hue.
                    scheme.outline.copy(alpha = 0.35f)
                },
            )
        }
    }
    // Keyed on style, so switching themes recomputes the colors.
    return remember(style) {
        if (style == KeyboardThemeStyle.MATERIAL_YOU) {
            // Below API 31, MATERIAL_YOU gets the SWIFT_DARK palette rather than its own light
            // enum colors.
            KeyboardThemeStyle.SWIFT_DARK.staticColors()
        } else {
            style.staticColors()
        }
    }
}
