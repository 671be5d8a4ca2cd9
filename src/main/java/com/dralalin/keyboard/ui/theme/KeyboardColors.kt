/*
 * Gathers every color the keyboard draws with, plus an isDark flag, into one value that can be
 * passed around and compared as a whole.
 */
package com.dralalin.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Equality and copy() cover the fifteen constructor values. specialKeyTextColor is derived, so
 * changing enterKeyTextColor changes it as well.
 */
data class KeyboardColors(
    val keyboardBackground: Color,
    val keyBackground: Color,
    val keyTextColor: Color,
    val actionKeyBackground: Color,
    val actionKeyTextColor: Color,
    val accentColor: Color,
    val candidateBarBackground: Color,
    val candidateTextColor: Color,
    val isDark: Boolean,
    val hintTextColor: Color,
    val enterKeyBackground: Color,
    val enterKeyTextColor: Color,
    val previewBackground: Color,
    val separatorColor: Color,
    val keyShadow: Color
) {
    /** Text on accent-filled chips, the same as on the Enter key. */
    val specialKeyTextColor: Color get() = enterKeyTextColor
}
