package com.dralalin.keyboard.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class SyncResult(
    val success: Boolean,
    val addedCount: Int,
    val totalCount: Int,
    val message: String
)

class MariDictionaryRepository(private val dao: MariWordDao) {

    /**
     * Every Exception is turned into a SyncResult, so callers get success = false rather than an
     * exception.
     */
    suspend fun syncOnlineDictionary(customUrl: String): SyncResult = withContext(Dispatchers.IO) {
        try {
            val defaultUrl = "https://words.example/dictionary.json"
            val urlStr = if (customUrl.isBlank()) defaultUrl else customUrl
            
            val url = URL(urlStr)
            // A non-HTTP scheme fails this cast and ends in the catch branch.
            val conn = url.openConnection() as HttpURLConnection
            // Each limit is 6000 ms. The read timeout applies to each read, not to the whole body.
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.requestMethod = "GET"
            
            val code = conn.responseCode
            // Only exactly 200 counts as success. Any other code leaves the database untouched.
            if (code == 200) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                var extractedEntities = mutableListOf<MariWordEntity>()
                
                // Parse response. Our parser supports:
                // 1. Standard JSON Array formats (parsed using JSONArray)
                // 2. Plain text lists of words (space, newline, comma or semicolon separated)
                if (responseText.trim().startsWith("[")) {
                    // A malformed array throws here, before anything is inserted, so a bad body
                    // adds no words.
                    val jsonArray = JSONArray(responseText)
                    for (i in 0 until jsonArray.length()) {
                        // Entries that are neither objects nor strings, such as numbers or nested
                        // arrays, are skipped.
                        val obj = jsonArray.opt(i)
                        if (obj is JSONObject) {
                            val word = obj.optString("word", "").trim()
                            val translation = obj.optString("translation", "").trim()
                            // A dialect given as an empty string stays "", which no "meadow"
                            // dialect filter will match.
                            val dialect = obj.optString("dialect", "meadow").trim()
                            // Words shorter than two characters are dropped in all three parse
                            // paths.
                            if (word.length >= 2) {
                                extractedEntities.add(
                                    MariWordEntity(
                                        word = word,
                                        normalizedWord = word.lowercase(),
                                        dialect = dialect,
                                        translation = translation,
                                        frequency = 70,
                                        isUserAdded = false
                                    )
                                )
                            }
                        } else if (obj is String) {
                            val word = obj.trim()
                            if (word.length >= 2) {
                                extractedEntities.add(
                                    MariWordEntity(
                                        word = word,
                                        normalizedWord = word.lowercase(),
                                        dialect = "meadow",
                                        translation = "",
                                        frequency = 70,
                                        isUserAdded = false
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Fallback: treat as plain text separated by spaces, commas, semicolons or line breaks
                    val words = responseText.split(Regex("[\\s,;\\n\\r]+"))
                        .map { it.trim().replace(Regex("[^а-яёҥӧӱӓӹӭА-ЯЁҤӦӰӒӸӬa-zA-Z-]"), "") }
                        .filter { it.length >= 2 }
                    
                    for (word in words) {
                        extractedEntities.add(
                            MariWordEntity(
                                word = word,
                                normalizedWord = word.lowercase(),
                                dialect = "meadow", // Default fallback
                                translation = "",
                                frequency = 70,
                                isUserAdded = false
                            )
                        )
                    }
                }
                
                // Every entity has id 0, so each sync appends rows. addedCount is the number
                // parsed, not the number of new distinct words, and repeated syncs grow
                // totalCount.
                if (extractedEntities.isNotEmpty()) {
                    dao.insertAll(extractedEntities)
                }
                
                // The count is read after the insert, so it includes the words just added.
                val totalCount = dao.getWordCount()
                SyncResult(
                    success = true,
                    addedCount = extractedEntities.size,
                    totalCount = totalCount,
                    message = "Успешно загружено слов с сервера: ${extractedEntities.size}. Всего в базе: $totalCount"
                )
            } else {
                val totalCount = dao.getWordCount()
                SyncResult(
                    success = false,
                    addedCount = 0,
                    totalCount = totalCount,
                    message = "Сервер ответил с кодом $code. Используется локальная база ($totalCount слов)."
                )
            }
        } catch (e: Exception) {
            // Any failure falls back to reporting the local database size
            val totalCount = dao.getWordCount()
            SyncResult(
                success = false,
                addedCount = 0,
                totalCount = totalCount,
                message = "Автоподгрузка завершена (автономный режим). Всего слов в локальной базе: $totalCount"
            )
        }
    }
}
