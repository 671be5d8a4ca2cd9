package com.dralalin.keyboard.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Lightweight local n-gram model that adapts to user writing style.
 * Stores only counts/frequencies in app-private storage.
 */
class UserLanguageModel {
    /**
     * Persistence seam for the three count tables; read returns null for a missing key, and write
     * receives the "uni", "bi" and "tri" encodings together in one map.
     */
    interface Store {
        fun read(key: String): String?
        fun write(values: Map<String, String>)
        fun clear()
    }

    private val prefs: Store
    private val unigram = HashMap<String, Int>()
    private val bigram = HashMap<String, Int>()
    private val trigram = HashMap<String, Int>()

    /**
     * Set by learn and cleared by snapshotIfDirty or clearAll, so only changed state is written.
     */
    @Volatile private var dirty = false


    constructor(context: Context) {
        prefs = PrefsStore(context)
        // Persisted counts are decoded before the instance is usable, so a new model starts with
        // earlier learning.
        load()
    }

    constructor(store: Store) {
        prefs = store
        load()
    }

    @Synchronized
    fun learn(word: String, previousWord: String?, language: String = "global", previousPrevious: String? = null) {
        val w = normalize(word) ?: return
        val lang = normalizeLanguage(language)
        inc(unigram, "$lang\u0002$w")
        val p = normalize(previousWord ?: "")
        if (p != null) {
            inc(bigram, "$lang\u0002$p\u0001$w")
            val pp = normalize(previousPrevious ?: "")
            if (pp != null) inc(trigram, "$lang\u0002$pp\u0001$p\u0001$w")
        }
        trimIfNeeded()
        dirty = true
    }

    private fun inc(map: HashMap<String, Int>, key: String) {
        map[key] = (map[key] ?: 0) + 1
    }

    @Synchronized
    fun isKnown(word: String, language: String = "global", minCount: Int = 3): Boolean {
        val w = normalize(word) ?: return false
        val lang = normalizeLanguage(language)
        // Below minCount the word is treated as unknown, so one or two stray inputs do not make a
        // word known.
        return (unigram["$lang\u0002$w"] ?: 0) >= minCount
    }

    @Synchronized
    fun rerank(typedPrefix: String, previous: String?, base: List<SuggestionItem>, limit: Int, settingsLanguage: String = "global"): List<SuggestionItem> {
        val p = normalize(previous ?: "")
        val pref = typedPrefix.lowercase(Locale.ROOT)
        val lang = normalizeLanguage(settingsLanguage)
        // Duplicates are dropped case-insensitively, keeping the first occurrence. Ties on score
        // go to the shorter word, and only the first limit items are kept.
        return base.distinctBy { it.word.lowercase(Locale.ROOT) }.sortedWith(
            compareByDescending<SuggestionItem> {
                val w = it.word.lowercase(Locale.ROOT)
                val folded = FastDictionaryIndex.foldMariDiacritics(pref)
                val exactMatch = w == pref
                val equivalentFold = !exactMatch && FastDictionaryIndex.foldMariDiacritics(w) == folded
                var score = 0
                if (exactMatch) score += 1000
                // A word that matches the prefix only after diacritic folding, and that contains
                // one of these letters, gets 180 points, or 220 when the word has ҥ and the prefix
                // has н.
                if (equivalentFold && w.any { ch -> ch in "ҥӧӱӓӹӭ" }) {
                    score += if (w.contains('ҥ') && pref.contains('н')) 220 else 180
                }
                // Example: an exact match with unigram count 5 and bigram count 2 scores 1000 + 20
                // + 28 + 6 = 1054, plus 8 if it comes from the user dictionary.
                score += (unigram["$lang\u0002$w"] ?: 0) * 4
                score += (if (p != null) (bigram["$lang\u0002$p\u0001$w"] ?: 0) * 14 else 0)
                score += (if (w.startsWith(pref)) 6 else 0)
                if (it.source == DictionarySource.USER) score += 8
                score
            }.thenBy { it.word.length }
        ).take(limit)
    }

    @Synchronized
    fun nextWords(previousWord: String?, limit: Int = 3, language: String = "global", previousPrevious: String? = null): List<SuggestionItem> {
        // Without a usable previous word there is no context, so the result is empty.
        val p = normalize(previousWord ?: "") ?: return emptyList()
        val lang = normalizeLanguage(language)
        val scores = HashMap<String, Double>()
        val pp = normalize(previousPrevious ?: "")
        if (pp != null) {
            val tri = "$lang\u0002$pp\u0001$p\u0001"
            // Each count is weighted: a trigram counts 1000, a bigram 100 and a seed pair 10. For
            // example, bigram count 3 plus a seed entry gives 310.
            for ((k, v) in trigram) if (k.startsWith(tri)) add(scores, k.substring(tri.length), v * 1000.0)
        }
        val bi = "$lang\u0002$p\u0001"
        for ((k, v) in bigram) if (k.startsWith(bi)) add(scores, k.substring(bi.length), v * 100.0)
        for ((a, b) in NextWordSeed.forLanguage(lang)) if (a == p) add(scores, b, 10.0)
        return scores.entries
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value + (unigram["$lang\u0002${it.key}"] ?: 0) * 0.1 }.thenBy { it.key })
            .take(limit)
            .map { SuggestionItem(it.key, DictionarySource.USER) }

    }

    /**
     * Blank continuations are skipped so they never appear as suggestions.
     */
    private fun add(m: HashMap<String, Double>, w: String, v: Double) { if (w.isNotBlank()) m[w] = (m[w] ?: 0.0) + v }

    @Synchronized
    fun snapshotIfDirty(): Map<String, String>? {
        if (!dirty) return null
        dirty = false
        return mapOf(
            "uni" to encode(unigram),
            "bi" to encode(bigram),
            "tri" to encode(trigram)
        )
    }

    /**
     * The write happens outside the lock. Only state that changed since the last snapshot is
     * written.
     */
    fun flush() {
        val snapshot = snapshotIfDirty() ?: return
        prefs.write(snapshot)
    }

    /**
     * Persists a snapshot that a caller obtained separately from snapshotIfDirty.
     */
    fun writeSnapshot(snapshot: Map<String, String>) {
        prefs.write(snapshot)
    }

    @Synchronized
    fun clearAll() {
        unigram.clear(); bigram.clear(); trigram.clear()
        dirty = false
        prefs.clear()
    }

    @Synchronized
    fun learnedEntryCount(): Int = unigram.size + bigram.size + trigram.size

    private fun load() {
        decode(prefs.read("uni").orEmpty(), unigram)
        decode(prefs.read("bi").orEmpty(), bigram)
        decode(prefs.read("tri").orEmpty(), trigram)
    }

    private fun normalizeLanguage(value: String): String {
        // Any unrecognised value, including the default "global", maps to "meadow".
        return when (value.lowercase(Locale.ROOT)) {
            "russian", "rus", "ru" -> "russian"
            "english", "eng", "en" -> "english"
            "hill", "hill_mari" -> "hill"
            else -> "meadow"
        }
    }

    /**
     * Keeps only Cyrillic and Latin letters, the listed extra letters, apostrophes and hyphens, so
     * "Don't!" becomes "don't". Returns null when nothing remains.
     */
    private fun normalize(value: String): String? {
        val clean = value.trim().lowercase(Locale.ROOT)
            .filter { it in 'а'..'я' || it in 'a'..'z' || it == 'ё' || it == 'ҥ' || it == 'ӧ' || it == 'ӱ' || it == 'ӓ' || it == 'ӹ' || it == 'ӭ' || it == '\'' || it == '-' }
        return clean.takeIf { it.isNotEmpty() }
    }

    private fun trimIfNeeded() {
        // When a table goes past its cap, the lowest-count entries are removed. For example, 4001
        // unigrams drop to 3401. Ties among equal counts fall in the map's iteration order.
        if (unigram.size > 4000) unigram.entries.sortedBy { it.value }.take(600).forEach { unigram.remove(it.key) }
        if (bigram.size > 6000) bigram.entries.sortedBy { it.value }.take(900).forEach { bigram.remove(it.key) }
        if (trigram.size > 6000) trigram.entries.sortedBy { it.value }.take(900).forEach { trigram.remove(it.key) }
    }

    /**
     * Each entry becomes one "key\tcount" line.
     */
    private fun encode(map: Map<String, Int>): String = map.entries.joinToString("\n") { "${it.key}\t${it.value}" }

    private fun decode(raw: String, target: MutableMap<String, Int>) {
        raw.lineSequence().forEach { line ->
            val idx = line.lastIndexOf('\t')
            // The last tab splits key from count. Lines with no tab, an empty key or a non-numeric
            // count are skipped.
            if (idx > 0) line.substring(idx + 1).toIntOrNull()?.let { target[line.substring(0, idx)] = it }
        }
    }

    private class PrefsStore(context: Context) : Store {
        private val prefs = context.applicationContext.getSharedPreferences("mari_keyboard_lm", Context.MODE_PRIVATE)
        override fun read(key: String): String? = prefs.getString(key, null)
        override fun write(values: Map<String, String>) {
            // SharedPreferences apply() commits in memory and writes to disk asynchronously.
            prefs.edit().apply { values.forEach { (key, value) -> putString(key, value) } }.apply()
        }
        override fun clear() {
            prefs.edit().clear().apply()
        }
    }

    companion object {
        @Volatile private var instance: UserLanguageModel? = null
        /**
         * Double-checked locking creates one shared instance. The instance is built from the
         * application context by PrefsStore.
         */
        fun get(context: Context): UserLanguageModel = instance ?: synchronized(this) {
            instance ?: UserLanguageModel(context).also { instance = it }
        }
    }
}
