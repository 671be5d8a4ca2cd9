package com.dralalin.keyboard.data

import android.content.Context
import com.dralalin.keyboard.TestConfig
import com.dralalin.keyboard.spell.MariSpellChecker
import com.dralalin.keyboard.spell.SharedCheckers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class SyncResult(
    val success: Boolean,
    val addedCount: Int,
    val totalCount: Int,
    val message: String
)

class MariDictionaryRepository(internal val dao: MariWordDao, private val context: Context) {

    internal val suggestionCache = SuggestionCache()
    internal val spellCache = SpellCache()

    /** The user's own words, lower-cased; kept current by [UserWordCollector]. */
    @Volatile
    var userWordSet: Set<String> = emptySet()
        set(value) {
            field = value
            // Every change to the word table re-emits this set, so cached results are dropped
            // with it.
            suggestionCache.clear()
            spellCache.clear()
        }

    val fastIndex: FastDictionaryIndex? = FastDictionaryIndex(context)
    /** Dialects whose fast index is loaded. */
    internal val _fastReadyState = MutableStateFlow<Set<String>>(emptySet())
    private val _loadingDialects = MutableStateFlow<Set<String>>(emptySet())
    /** Dialects whose dictionaries are still loading. */
    val loadingDialects: StateFlow<Set<String>> = _loadingDialects
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch { dao.getUserWordsFlow().collect(UserWordCollector(this@MariDictionaryRepository)) }
    }

    fun normalizeDialect(dialect: String): String = SharedCheckers.normalize(dialect)

    fun sourceFor(dialect: String): DictionarySource = when (normalizeDialect(dialect)) {
        "hill" -> DictionarySource.HILL
        "russian" -> DictionarySource.RUSSIAN
        else -> DictionarySource.MEADOW
    }

    fun isDialectLoaded(dialect: String): Boolean {
        val d = normalizeDialect(dialect)
        return fastIndex?.isLoaded(d) == true && SharedCheckers.peek(d) != null
    }

    /** Loads the dialect's fast index and checker in the background; returns at once. */
    fun ensureDialectLoaded(dialect: String) {
        val d = normalizeDialect(dialect)
        if (isDialectLoaded(d) || d in _loadingDialects.getAndUpdate { it + d }) return
        scope.launch {
            fastIndex?.let { ensureFastIndexLoaded(it, d) }
            runCatching { SharedCheckers.get(context, d) }.onFailure { it.printStackTrace() }
            suggestionCache.clear()
            _loadingDialects.update { it - d }
        }
    }

    /** The loaded checker, or null while it loads (the load is started). */
    fun checkerFor(dialect: String): MariSpellChecker? =
        SharedCheckers.peek(dialect) ?: run { ensureDialectLoaded(dialect); null }

    /** The checker, loading it if needed; null if its dictionary cannot be read. */
    suspend fun ensureDialectReady(dialect: String): MariSpellChecker? = withContext(Dispatchers.IO) {
        runCatching { SharedCheckers.get(context, normalizeDialect(dialect)) }.getOrNull()
    }

    /** Stems and affix rules of the loaded checker, or null while the dialect is not loaded. */
    fun checkerStats(dialect: String): String? = checkerFor(dialect)?.let {
        "${it.stemCount} основ, ${it.suffixCount + it.prefixCount} аффиксов"
    }

    fun levenshteinDistance(a: String, b: String): Int =
        FastDictionaryIndex.editDistanceLimited(a, b, Int.MAX_VALUE)

    /** Collapses repeated letters: a glide path lingers on a key for several samples. */
    fun squeezeGlide(value: String): String = value.replace(Regex("(.)\\1+"), "$1")

    /** The key a letter is typed on: a Mari letter, and ё, sit on the key of the plain letter. */
    fun baseKey(ch: Char?): Char? = ch?.let { FastDictionaryIndex.foldMariDiacritics(it.toString())[0] }

    /**
     * Edit distance from a glide path to a word's letters by key: a key the path only passes over
     * costs 1, a letter it misses or a wrong key 2. Every layout keeps the diacritic letters on
     * their plain keys, so the dialect changes nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun weightedGlideDistance(path: String, word: String, dialect: String): Int {
        var prev = IntArray(word.length + 1) { it * 2 }
        for (i in 1..path.length) {
            val cur = IntArray(word.length + 1)
            cur[0] = i
            for (j in 1..word.length) {
                val sub = if (baseKey(path[i - 1]) == baseKey(word[j - 1])) 0 else 2
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 2, prev[j - 1] + sub)
            }
            prev = cur
        }
        return prev[word.length]
    }

    /**
     * Suggestions from memory: the user's words, diacritic variants, the fast index and the cached
     * Room and checker words. In [fastMode] a cache miss is filled in the background, otherwise it
     * is awaited. The secondary dialect is asked only when the primary gives too few words.
     */
    fun getFastSuggestions(
        typed: String,
        primaryDialect: String,
        limit: Int,
        allowDiacriticCorrection: Boolean,
        fastMode: Boolean,
        secondaryDialect: String?,
    ): List<SuggestionItem> {
        val clean = typed.trim().lowercase()
        if (clean.isEmpty()) return emptyList()
        val out = userWordSet.filter { it.startsWith(clean) }.sortedBy { it.length }
            .mapTo(ArrayList()) { SuggestionItem(it, DictionarySource.USER) }
        fun addFrom(dialect: String) {
            val d = normalizeDialect(dialect)
            val source = sourceFor(d)
            ensureDialectLoaded(d)
            if (allowDiacriticCorrection) {
                fastIndex?.diacriticFormCandidates(clean, d)?.mapTo(out) { SuggestionItem(it, source) }
            }
            // The key getMultilingualSuggestions caches under for one dialect.
            out += suggestionCache["$d|$clean|$limit"] ?: if (fastMode) {
                scope.launch { getMultilingualSuggestions(clean, listOf(d), limit) }
                emptyList()
            } else {
                runBlocking { getMultilingualSuggestions(clean, listOf(d), limit) }
            }
            fastIndex?.complete(clean, d, limit)?.mapTo(out) { SuggestionItem(it, source) }
        }
        addFrom(primaryDialect)
        if (secondaryDialect != null &&
            out.distinctBy { it.word.lowercase() }.size < TestConfig.SECONDARY_LANGUAGE_MIN_PRIMARY_RESULTS
        ) addFrom(secondaryDialect)
        return out.distinctBy { it.word.lowercase() }.take(limit)
    }

    /** Words that differ from [word] in diacritics or by one edit, nearest first. */
    fun getFastCorrectionCandidates(word: String, dialect: String, limit: Int): List<String> {
        val d = normalizeDialect(dialect)
        ensureDialectLoaded(d)
        val index = fastIndex ?: return emptyList()
        val clean = word.trim().lowercase()
        return (index.diacriticCandidates(clean, d, limit) + index.correctionCandidates(clean, d, limit))
            .distinct()
            .map { it to levenshteinDistance(clean, it) }
            .sortedWith(PairSecondComparator())
            .take(limit)
            .map { it.first }
    }

    suspend fun searchWords(query: String): List<MariWordEntity> = dao.searchWords(query.trim())

    suspend fun addUserWord(word: String, translation: String) {
        val clean = word.trim()
        if (clean.isEmpty()) return
        dao.insertWord(
            MariWordEntity(
                word = clean,
                normalizedWord = clean.lowercase(),
                translation = translation.trim(),
                frequency = 100,
                isUserAdded = true
            )
        )
    }

    /** Adds each word of [rawText] not yet stored; returns how many were added. */
    suspend fun addBulkUserWords(rawText: String): Int = addUserWordList(dao, rawText)

    suspend fun deleteUserWord(id: Int) = dao.deleteUserWord(id)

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
            if (code == HttpURLConnection.HTTP_OK) {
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
                
                // Words already stored in the same dialect, and repeats in the response, are
                // skipped, so a repeated sync adds no rows and addedCount counts only new words.
                extractedEntities = extractedEntities.distinctBy { it.normalizedWord to it.dialect }
                    .filter { dao.findWordExactForDialects(it.normalizedWord, listOf(it.dialect)) == null }.toMutableList()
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

/** Adds each word of a space-, comma-, semicolon- or line-separated list that is not yet stored. */
internal suspend fun addUserWordList(dao: MariWordDao, rawText: String): Int {
    val words = rawText.split(Regex("[\\s,;]+"))
        .map { it.trim() }
        .filter { it.length >= 2 }
        .distinctBy { it.lowercase() }
        .filter { dao.findWordExact(it.lowercase()) == null }
    dao.insertAll(words.map { MariWordEntity(word = it, normalizedWord = it.lowercase(), frequency = 100, isUserAdded = true) })
    return words.size
}
