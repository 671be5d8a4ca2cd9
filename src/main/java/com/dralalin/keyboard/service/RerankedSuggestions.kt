package com.dralalin.keyboard.service

import com.dralalin.keyboard.data.SuggestionItem

// Prefix candidates reranked with the language model using the previous committed word.
fun MariInputMethodService.rerankedSuggestions(
    prefixSnapshot: String,
    primary: String,
    allowDiacritics: Boolean,
): List<SuggestionItem> {
    val base = repository.getFastSuggestions(
        prefixSnapshot,
        primary,
        10,
        allowDiacritics,
        false,
        secondaryFor(primary),
    )
    // previousCommittedWord is read at call time, so the rerank uses the latest committed word.
    return languageModel.rerank(
        prefixSnapshot,
        previousCommittedWord,
        base,
        8,
        primary,
    )
}
