package com.dralalin.keyboard.ui.keyboard

import androidx.compose.ui.graphics.Color
import com.dralalin.keyboard.ui.theme.KeyboardThemeStyle

/** Fixed keyboard colours of the older candidate bar: the dark panel and the light key text on it. */
object MariColors {
    val KbPanel: Color = KeyboardThemeStyle.SWIFT_DARK.candidateBarBackground
    val KbKeyText: Color = KeyboardThemeStyle.SWIFT_DARK.candidateTextColor
}
