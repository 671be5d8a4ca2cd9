/*
 * Loads a dialect into the fast index; only a confirmed load, checked after any caught failure,
 * marks it ready and clears cached suggestions.
 */
package com.dralalin.keyboard.data

internal suspend fun MariDictionaryRepository.ensureFastIndexLoaded(index: FastDictionaryIndex, normalized: String) {
    try { index.load(normalized) } catch (error: Exception) { error.printStackTrace() }
    if (index.isLoaded(normalized)) {
        _fastReadyState.value = _fastReadyState.value + normalized
        // Cached suggestions were ranked without the fast index.
        suggestionCache.clear()
    }
}
