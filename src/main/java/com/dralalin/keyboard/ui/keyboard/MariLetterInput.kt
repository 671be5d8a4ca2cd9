package com.dralalin.keyboard.ui.keyboard

/** How the Mari letters are typed: by long-press popup on the base key, or from an extra row. */
enum class MariLetterInput {
    LONG_PRESS,
    EXTRA_ROW
}
