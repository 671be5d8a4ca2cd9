/*
 * Replaces the search results state with the list the repository returns for the query, passing
 * the query through unchanged.
 */
package com.dralalin.keyboard

import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariDictionaryRepository
import com.dralalin.keyboard.data.MariWordEntity

suspend fun searchDictionary(
    repository: MariDictionaryRepository,
    query: String,
    searchResults: MutableState<List<MariWordEntity>>
) {
    searchResults.value = repository.searchWords(query)
}
