/*
 * Exports the user's personal words to the document at the given URI and puts a status string into
 * a Compose state holder. The status holds either the word count or the error text.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dralalin.keyboard.data.MariWordDao
import com.dralalin.keyboard.premium.PersonalDictionaryIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun exportPersonalDictionary(
    dao: MariWordDao,
    context: Context,
    uri: Uri,
    message: MutableState<in String>,
) {
    // The read and write run on the IO dispatcher. runCatching turns any exception into error
    // text, so the message is set on success and on failure alike.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // first() takes only the current snapshot of the user's words; it does not go on
            // watching for changes.
            val words = dao.getUserWordsFlow().first()
            // If openOutputStream returns null, nothing is written, but the success text with the
            // word count is still produced.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(PersonalDictionaryIO.export(words).toByteArray())
            }
            "Экспортировано слов: ${words.size}"
        }.getOrElse { "Ошибка экспорта: ${it.localizedMessage}" }
    }
    message.value = result
}
