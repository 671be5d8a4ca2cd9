/*
 * Names six layouts: two Mari variants, Russian, English, symbols and emoji.
 */
package com.dralalin.keyboard.ui.keyboard

enum class KeyboardType {
    MEADOW_MARI,
    HILL_MARI,
    RUSSIAN,
    ENGLISH,
    SYMBOLS,
    EMOJI
}
