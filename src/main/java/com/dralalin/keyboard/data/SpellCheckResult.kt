/*
 * Carries one word's check result; bestSuggestion is fixed at construction as the first
 * suggestion, or null for an empty list.
 */
package com.dralalin.keyboard.data

data class SpellCheckResult(
    val originalWord: String,
    val isCorrect: Boolean,
    val suggestions: List<String>,
) {
    val invalid: Boolean get() = !isCorrect
    val bestSuggestion: String? = suggestions.firstOrNull()
}
