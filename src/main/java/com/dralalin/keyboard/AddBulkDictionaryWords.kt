/*
 * Imports pasted bulk text into the user dictionary through the repository, shows the count of
 * unique words it returns, then clears the input field.
 */
package com.dralalin.keyboard

import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariDictionaryRepository

suspend fun addBulkDictionaryWords(
    repository: MariDictionaryRepository,
    bulkText: MutableState<String>,
    addedCountMessage: MutableState<String>
) {
    val addedCount = repository.addBulkUserWords(rawText = bulkText.value)
    addedCountMessage.value = "Добавлено уникальных слов: $addedCount"
    bulkText.value = ""
}
