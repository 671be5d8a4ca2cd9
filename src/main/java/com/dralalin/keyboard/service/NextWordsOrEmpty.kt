package com.dralalin.keyboard.service

import com.dralalin.keyboard.data.SuggestionItem

// Next-word predictions after `prev`. A language-model failure must never take down
// the candidate bar, so any failure degrades to an empty list.
fun MariInputMethodService.nextWordsOrEmpty(prev: String, lang: String, previousPrevious: String): List<SuggestionItem> = try {
    languageModel.nextWords(prev, 3, lang, previousPrevious)
} catch (e: Throwable) {
    emptyList()
}
