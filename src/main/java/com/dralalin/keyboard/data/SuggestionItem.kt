package com.dralalin.keyboard.data

/**
 * Two items with equal word and source compare as equal.
 */
data class SuggestionItem(
    val word: String,
    val source: DictionarySource,
)
