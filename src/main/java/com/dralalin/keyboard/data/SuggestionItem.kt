package com.dralalin.keyboard.data

/**
 * Two items with equal word and source compare as equal.
 */
data class SuggestionItem(
    val word: String,
    val source: DictionarySource,
) {
    val text: String get() = word

    /** The user's own words are marked in the suggestion chips. */
    val pinned: Boolean get() = source == DictionarySource.USER
}
