/*
 * Saves one user word with its translation through the repository, then shows a confirmation and
 * empties both input fields.
 */
package com.dralalin.keyboard

import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariDictionaryRepository

suspend fun addDictionaryWord(
    repository: MariDictionaryRepository,
    newWordText: MutableState<String>,
    newWordTranslation: MutableState<String>,
    addedCountMessage: MutableState<String>
) {
    repository.addUserWord(
        word = newWordText.value,
        translation = newWordTranslation.value
    )
    // The message is built before the fields are cleared, so it quotes the submitted word with its
    // surrounding whitespace trimmed.
    addedCountMessage.value = "Слово \"${newWordText.value.trim()}\" успешно добавлено!"
    newWordText.value = ""
    newWordTranslation.value = ""
}
