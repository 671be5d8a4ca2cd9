/*
 * Debounced, two-stage update of the suggestion strip and spell-check state for the word being
 * typed. After a short pause it gathers fast dictionary suggestions, adds correction candidates
 * when prefix matches are few, reranks them with the language model and publishes them. After a
 * longer pause it spell-checks the word in the detected dialect and updates the misspelling mark.
 * Each stage continues only while seq still equals suggestionSequence and the word buffer still
 * equals prefixSnapshot, so a newer call or more typing silently drops older work.
 */
package com.dralalin.keyboard.service

import com.dralalin.keyboard.data.DictionarySource
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.data.checkWordSpellingMultilingual
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MariInputMethodService.refreshSuggestions(seq: Long, prefixSnapshot: String, primary: String) {
    // Suggestion scoring and the spell-check lookup run off the Main thread.
    delay(180)
    // Staleness check before any work; it is repeated after each suspension point.
    if (seq != suggestionSequence || currentWordBuffer.toString() != prefixSnapshot) return
    try {
        val diacriticMode = isMariLayout() &&
            diacriticCorrectionMode() != MariInputMethodService.DiacriticCorrectionMode.OFF
        val suggestions = withContext(Dispatchers.Default) {
            val prefixBuffer = repository.getFastSuggestions(
                typed = prefixSnapshot,
                primaryDialect = primary,
                limit = 10,
                allowDiacriticCorrection = diacriticMode,
                fastMode = true,
                secondaryDialect = secondaryFor(primary)
            ).toMutableList()
            // E.g. typed "kol" with three suggestions, none equal to "kol", fetches corrections;
            // an exact match or five suggestions skips them.
            val shouldCorrect = prefixBuffer.none { it.word.equals(prefixSnapshot, ignoreCase = true) } &&
                prefixBuffer.size < 5
            if (shouldCorrect) {
                val corrections = repository.getFastCorrectionCandidates(prefixSnapshot, primary, 4)
                corrections.forEach { word ->
                    if (prefixBuffer.none { it.word.equals(word, ignoreCase = true) }) {
                        // At most four corrections are appended after dictionary items, skipping
                        // case-insensitive duplicates, so up to 14 items reach reranking.
                        prefixBuffer += SuggestionItem(word, DictionarySource.CORRECTION)
                    }
                }
            }
            // The reranked list, capped at 8, is the value of this background block.
            languageModel.rerank(
                typedPrefix = prefixSnapshot,
                previous = previousCommittedWord,
                base = prefixBuffer,
                limit = 8,
                settingsLanguage = primary
            )
        }
        // Typing may have continued during the background work, so staleness is checked again
        // before publishing.
        if (seq == suggestionSequence && currentWordBuffer.toString() == prefixSnapshot) {
            suggestionsState.value = suggestions
        }
    } catch (error: Exception) {
        // Failures are only logged; the previous suggestions stay and the slow path still runs.
        error.printStackTrace()
    }

    // Slow path: spell check. Only run if the user is still typing the same
    // word after a longer pause.
    delay(1020)
    // The slow path waits after the fast path ends, so it starts at least 1200 ms after the call.
    if (seq != suggestionSequence || currentWordBuffer.toString() != prefixSnapshot) return
    val detected = detectDialect(prefixSnapshot, currentKeyboardType.value)
    try {
        if (!repository.isDialectLoaded(detected)) {
            // Dialect not loaded yet: request it and skip the spell check.
            repository.ensureDialectLoaded(detected)
            // This word gets no spell check; only a later call can check it.
            return
        }
        val spell = withContext(Dispatchers.IO) {
            repository.checkWordSpellingMultilingual(prefixSnapshot, listOf(detected), skipLevenshtein = false)
        }
        if (seq == suggestionSequence && currentWordBuffer.toString() == prefixSnapshot) {
            // Drop any precomputed replacement now that a spell result for
            // this exact word has arrived.
            precomputedReplacement = null
            spellCheckState.value = spell
            updateMisspelledMark(prefixSnapshot, spell)
        }
    } catch (error: Exception) {
        error.printStackTrace()
    }
}
