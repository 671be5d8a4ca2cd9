package com.dralalin.keyboard.ui.keyboard

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.dralalin.keyboard.ui.theme.KeyboardThemeStyle

/** Sizes the keyboard panels scale with; ui.keyboardHeightDp is the key height setting. */
data class KeyboardSizing(val ui: Ui = Ui()) {
    data class Ui(val keyboardHeightDp: Int = 50)
}

val LocalKeyboardSizing = staticCompositionLocalOf { KeyboardSizing() }

/** Key colours of the older key body (ThemedKeyItem.kt). */
data class MkColors(
    val keyAction: Color,
    val keyBg: Color,
    val keyPressed: Color,
    val keyPreview: Color,
    val accent: Color,
)

/** Text and surface colours of the older key body and its popup (ThemedKeyItem.kt). */
data class MkKeyboardColors(
    val keyFg: Color,
    val qwertyHint: Color,
    val backgroundElevated: Color,
    val backgroundKeyboard: Color,
    val backgroundKey: Color,
)

private val defaultStyle = KeyboardThemeStyle.SWIFT_DARK

val LocalMk = staticCompositionLocalOf {
    with(defaultStyle) { MkColors(actionKeyBackground, keyBackground, previewBackground, previewBackground, accentColor) }
}

val LocalKeyboardColors = staticCompositionLocalOf {
    with(defaultStyle) { MkKeyboardColors(keyTextColor, hintTextColor, previewBackground, keyboardBackground, keyBackground) }
}
