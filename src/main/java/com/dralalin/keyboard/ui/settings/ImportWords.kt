/*
 * Reads a text file chosen by URI and adds its words to the user's list through addUserWordList.
 * The status message is written into a Compose state. importWords only moves the work onto the IO
 * dispatcher and stores the result, while importWordsFromUri reads the file and turns any
 * exception into an error message.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dralalin.keyboard.data.MariWordDao
import com.dralalin.keyboard.data.addUserWordList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importWords(
    context: Context,
    uri: Uri,
    dao: MariWordDao,
    message: MutableState<String?>
) {
    // A null result, when the stream cannot be opened, also clears any earlier message.
    message.value = withContext(Dispatchers.IO) {
        importWordsFromUri(context, uri, dao)
    }
}

/** Adds the words of a text file as the user's words; returns the message to show. */
internal suspend fun importWordsFromUri(context: Context, uri: Uri, dao: MariWordDao): String? = runCatching {
    // The whole file is read into memory and decoded as UTF-8. The inline return exits
    // importWordsFromUri with null and no message.
    val text = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: return null
    "Импортировано слов: ${addUserWordList(dao, text)}"
}.getOrElse { "Ошибка импорта: ${it.localizedMessage}" }
