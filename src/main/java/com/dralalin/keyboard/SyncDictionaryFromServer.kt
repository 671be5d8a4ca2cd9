/*
 * Pulls dictionary updates from the server address held in the state, showing a progress text
 * while the call runs and then the repository's result message.
 */
package com.dralalin.keyboard

import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariDictionaryRepository

suspend fun syncDictionaryFromServer(
    repository: MariDictionaryRepository,
    isSyncingServer: MutableState<Boolean>,
    syncStatusText: MutableState<String>,
    customServerUrl: MutableState<String>
) {
    // The flag is set before the repository call and is cleared only after that call returns.
    isSyncingServer.value = true
    syncStatusText.value = "Загрузка обновлений..."

    val result = repository.syncOnlineDictionary(customServerUrl.value)
    syncStatusText.value = result.message
    isSyncingServer.value = false
}
