/*
 * Reads a UTF-8 text document from a URI on the IO dispatcher, parses it into words and stores
 * them. It returns a status string instead of throwing.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.net.Uri
import com.dralalin.keyboard.data.MariWordDao
import com.dralalin.keyboard.premium.PersonalDictionaryIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPersonalDictionary(
    context: Context,
    uri: Uri,
    dao: MariWordDao,
): String = withContext(Dispatchers.IO) {
    runCatching {
        // A null input stream gives empty text. That text is then parsed like any other.
        val text = context.contentResolver.openInputStream(uri)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val words = PersonalDictionaryIO.parse(text)
        // The insert is skipped when parsing yields no words. The reported count is then zero.
        if (words.isNotEmpty()) dao.insertAll(words)
        "Импортировано слов: ${words.size}"
    }.getOrElse { "Ошибка импорта: ${it.localizedMessage}" }
}
