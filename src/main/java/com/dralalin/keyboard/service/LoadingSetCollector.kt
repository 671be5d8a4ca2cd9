package com.dralalin.keyboard.service

import kotlinx.coroutines.flow.FlowCollector

// Watches the set of dicts still loading. A finished dict only triggers a refresh
// if the current typing prefix could actually be in that dict.
internal class LoadingSetCollector(
    private val service: MariInputMethodService,
) : FlowCollector<Set<String>> {
    /** The set of the last emit; empty before the first. */
    private var previousLoading: Set<String> = emptySet()

    override suspend fun emit(currentLoading: Set<String>) {
        // Dicts present in the last emit but absent now are the ones that just finished loading.
        val finished = previousLoading - currentLoading
        // Stored before any early return, so the next emit diffs against this set.
        previousLoading = currentLoading
        if (finished.isEmpty()) return
        // Probe the dialect a refresh run right now would resolve, plus its candidate
        // dialects — recomputed per emit because the prefix can change while a dict loads.
        // With an empty prefix or secure input active, no suggestions are refreshed.
        if (service.currentWordBuffer.isEmpty() || service.secureInputState.value) return
        val prefixSnapshot = service.currentWordBuffer.toString()
        val primary = service.detectDialect(
            prefixSnapshot,
            service.currentKeyboardType.value,
        )
        val relevant = service.candidateDialects(prefixSnapshot, primary).toSet()
        if (finished.any { it in relevant }) service.updateSuggestionsAndSpellCheck()
    }
}
