/*
 * Waits briefly, then asks the repository for checker statistics on four dictionary variants and
 * writes both status texts on the main dispatcher. It reports the dictionary as loaded or still
 * loading.
 */
package com.dralalin.keyboard

import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariDictionaryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun loadCheckerStatus(
    repository: MariDictionaryRepository,
    checkerStatusText: MutableState<String>,
    syncStatusText: MutableState<String>
) {
    delay(700)
    val olykStats = repository.checkerStats("meadow")
    val kyrykStats = repository.checkerStats("hill")
    val rushStats = repository.checkerStats("russian")
    val englishStats = repository.checkerStats("english")
    // The statistics calls above run in the caller's context; only the two state writes happen on
    // the main dispatcher.
    withContext(Dispatchers.Main) {
        // Each null statistic is dropped, so only variants that returned a value get a label. If
        // all four are null, the list is empty and the still-loading messages are shown.
        val stats = listOfNotNull(
            olykStats?.let { "олык: $it" },
            kyrykStats?.let { "кырык: $it" },
            rushStats?.let { "руш: $it" },
            englishStats?.let { "англичан: $it" }
        )
        if (stats.isNotEmpty()) {
            checkerStatusText.value = "Локальный словарь загружен · ${stats.joinToString(" · ")}"
            syncStatusText.value = "Все словари на устройстве, интернет не требуется"
        } else {
            checkerStatusText.value = "Локальный словарь ещё загружается (попробуйте позже)"
            syncStatusText.value = "Словари ещё загружаются"
        }
    }
}
