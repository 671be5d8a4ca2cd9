package com.dralalin.keyboard.data

/**
 * Origin of a word, such as a bundled dictionary, user entry or correction.
 */
enum class DictionarySource {
    MEADOW,
    HILL,
    RUSSIAN,
    USER,
    DB,
    CORRECTION
}
