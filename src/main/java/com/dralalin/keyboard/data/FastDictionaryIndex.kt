/*
 * Loads per-dialect word lists from assets into sorted sets and answers exact membership,
 * inflected-form recognition, prefix completion, diacritic variants, glide traces and near-miss
 * corrections against them. load() builds one Lexicon per normalized dialect name and publishes it
 * into a concurrent map; the loading set keeps a second caller from starting the same load while
 * one is running. For "meadow" and "hill" it also parses suffix rules and per-stem flags, which
 * contains() uses to accept a form by stripping one or two suffixes back to a flagged stem. Until
 * a dialect is loaded, every lookup returns false or an empty list. Lookup methods pass text
 * through clean() and dialect codes through normalizeDialect() first.
 */
package com.dralalin.keyboard.data

import android.content.Context
import com.dralalin.keyboard.spell.MariSpellChecker
import java.io.BufferedReader
import java.io.InputStream
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Memory-bounded dictionary index for the keyboard UI.
 *
 * Keeps one sorted word set per loaded dialect, read on demand from the assets.
 */
class FastDictionaryIndex(
    private val openAsset: (String) -> InputStream,
) {
    /**
     * Resolves each asset name against the application's AssetManager each time an asset is
     * opened.
     */
    constructor(context: Context) : this({ asset ->
        context.applicationContext.assets.open(asset)
    })

    /**
     * Built once per dialect inside load() and not changed afterwards, apart from morphCache. For
     * dialects other than "meadow" and "hill" the rule maps stay empty, so contains() falls back
     * to exact lookup. noDiacritics maps a folded form to at most 12 distinct dictionary words
     * whose spelling differs from that folded form.
     */
    private data class Lexicon(
        val words: TreeSet<String>,
        val noDiacritics: Map<String, List<String>>,
        /** Known stem -> lexical flags from Mari Hunspell dictionary. */
        val stemFlags: Map<String, Set<String>> = emptyMap(),
        /** Suffix rules from the Mari .aff grammar, bucketed by added suffix. */
        val suffixRulesByAdd: Map<String, List<FastSuffixRule>> = emptyMap(),
        val maxSuffixAddLength: Int = 0,
        /** LRU memo: surface form -> recognized by the morph grammar (true/false). */
        val morphCache: MorphCache = MorphCache(),
    )

    /**
     * One suffix rule: a form ending in add came from a stem ending in strip, provided the stem
     * meets the condition and carries this rule's flag.
     */
    private class FastSuffixRule(
        val flag: String,
        /** Hunspell strip chars to re-add while mirroring back to the stem. */
        val strip: String,
        /** Suffix text the rule appends to the stem; never empty for loaded rules. */
        val add: String,
        val continuationFlags: Set<String>,
        private val conditionTemplate: String?,
    ) {
        // Compiled on first use and shared across threads; two threads may both compile it, and
        // either result is equivalent.
        @Volatile private var compiledCondition: Regex? = null

        // Reverses the rule by replacing the added text with the stripped text, e.g. form "abcxy"
        // with add "xy" and strip "e" gives "abce". Returns null when the form does not end in
        // add.
        fun restoreStem(form: String): String? {
            if (add.isNotEmpty() && !form.endsWith(add)) return null
            val prefix = if (add.isEmpty()) form else form.dropLast(add.length)
            return prefix + strip
        }

        // A null template means the rule has no condition. A pattern that fails to compile counts
        // as a match and is not cached, so it is compiled again on the next call.
        fun matches(stem: String): Boolean {
            val pattern = conditionTemplate ?: return true
            val regex = compiledCondition ?: try {
                Regex(pattern).also { compiledCondition = it }
            } catch (e: Exception) {
                return true
            }
            // The template ends in "$", so only the stem's ending is tested.
            return regex.containsMatchIn(stem)
        }
    }

    /** Small thread-safe LRU cache of morph-grammar recognition results. */
    private class MorphCache(private val maxSize: Int = 512) {
        /**
         * The access-order flag makes each get move its entry to the end; once size passes maxSize
         * the least recently used entry is dropped.
         */
        private val map = object : LinkedHashMap<String, Boolean>(maxSize, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
                size > maxSize
        }

        /**
         * Synchronized even for reads, because a get on an access-ordered map reorders it.
         */
        @Synchronized
        fun get(key: String): Boolean? = map[key]

        @Synchronized
        fun put(key: String, value: Boolean) {
            map[key] = value
        }
    }

    /**
     * Keyed by normalized dialect; an entry appears only after its Lexicon is fully built.
     */
    private val loaded = ConcurrentHashMap<String, Lexicon>()
    /**
     * Dialects whose load is in progress.
     */
    private val loading = ConcurrentHashMap.newKeySet<String>()

    fun isLoaded(dialect: String): Boolean = loaded.containsKey(normalizeDialect(dialect))

    fun isLoading(dialect: String): Boolean = loading.contains(normalizeDialect(dialect))

    fun load(dialect: String) {
        val d = normalizeDialect(dialect)
        // A caller that finds the dialect already loaded or already loading returns at once
        // without waiting, so lookups keep answering empty until the other load finishes.
        if (loaded.containsKey(d) || !loading.add(d)) return

        try {
            val words = TreeSet<String>()
            // stem -> {flag,...} as read from the Hunspell .dic.
            val stemFlags = HashMap<String, MutableSet<String>>()
            // Mari dialects go through the morphology loader, which also fills words and
            // stemFlags. Other dialects read plain word lists and get no rules and a maximum
            // suffix length of 0.
            val morphology = if (d == "meadow" || d == "hill") {
                loadFastMorphology(d, words, stemFlags)
            } else {
                assetListFor(d).forEach { readDicAsset(it, words) }
                emptyMap<String, List<FastSuffixRule>>() to 0
            }

            // Built only for Mari dialects. A word is added only when folding changes it, so words
            // without diacritics are never keys' values here.
            val folded = HashMap<String, MutableList<String>>(words.size / 2)
            if (d == "meadow" || d == "hill") {
                for (w in words) {
                    val k = foldMariDiacritics(w)
                    if (k != w) {
                        folded.getOrPut(k) { ArrayList(2) }.add(w)
                    }
                }
            }
            // Published only after every piece is built. If reading fails, the exception
            // propagates and nothing is stored, so a later load() can try again.
            loaded[d] = Lexicon(
                words = words,
                noDiacritics = folded.mapValues { it.value.distinct().take(12) },
                stemFlags = stemFlags.mapValues { it.value.toSet() },
                suffixRulesByAdd = morphology.first,
                maxSuffixAddLength = morphology.second,
            )
        } finally {
            // In finally so that a failed load does not leave the dialect marked as loading
            // forever.
            loading.remove(d)
        }
    }

    /**
     * Exact lookup only, with no suffix stripping.
     */
    fun containsLiteral(word: String, dialect: String): Boolean {
        val clean = clean(word)
        return loaded[normalizeDialect(dialect)]?.words?.contains(clean) == true
    }

    fun contains(word: String, dialect: String): Boolean {
        val clean = clean(word)
        if (clean.isEmpty()) return false
        val lexicon = loaded[normalizeDialect(dialect)] ?: return false
        if (lexicon.words.contains(clean)) return true

        // Mari is agglutinative. The runtime form can be much more numerous than
        // the source dictionary. Recognize common valid inflections by mirroring
        // the source dictionary's own suffix rules onto the input form.
        if (lexicon.suffixRulesByAdd.isEmpty()) return false
        // Memoized per lexicon, since the same forms get probed repeatedly.
        lexicon.morphCache.get(clean)?.let { return it }
        // A single suffix is tried first; two stacked suffixes are tried only if that fails.
        val result = matchesOneSuffix(clean, lexicon) || matchesTwoSuffixes(clean, lexicon)
        // Negative results are cached too, so an unrecognized form is not analysed twice while it
        // stays in the cache.
        lexicon.morphCache.put(clean, result)
        return result
    }

    /**
     * Lazily yields every rule whose added text equals a tail of the form, shortest tail first.
     * For a 5-letter form with maxSuffixAddLength 4, tails of length 1 through 4 are looked up.
     */
    private fun matchingSuffixRules(form: String, lexicon: Lexicon): Sequence<FastSuffixRule> =
        sequence {
            val maxLen = minOf(form.length, lexicon.maxSuffixAddLength)
            for (len in 1..maxLen) {
                val suffix = form.takeLast(len)
                lexicon.suffixRulesByAdd[suffix]?.let { rules ->
                    for (rule in rules) yield(rule)
                }
            }
        }

    /**
     * Accepts when one rule strips back to a stem that is in the .dic with that rule's flag and
     * satisfies the rule's condition.
     */
    private fun matchesOneSuffix(form: String, lexicon: Lexicon): Boolean {
        for (rule in matchingSuffixRules(form, lexicon)) {
            val stem = rule.restoreStem(form) ?: continue
            val flags = lexicon.stemFlags[stem] ?: continue
            if (rule.flag !in flags) continue
            if (rule.matches(stem)) return true
        }
        return false
    }

    /**
     * The outer rule peels the last suffix. The middle form does not need to be a dictionary word;
     * it only has to meet the outer condition. The inner rule must list the outer flag among its
     * continuation flags, and the stem must carry the inner flag.
     */
    private fun matchesTwoSuffixes(form: String, lexicon: Lexicon): Boolean {
        for (outer in matchingSuffixRules(form, lexicon)) {
            val middle = outer.restoreStem(form) ?: continue
            if (!outer.matches(middle)) continue
            for (inner in matchingSuffixRules(middle, lexicon)) {
                if (outer.flag !in inner.continuationFlags) continue
                val stem = inner.restoreStem(middle) ?: continue
                val flags = lexicon.stemFlags[stem] ?: continue
                if (inner.flag !in flags) continue
                if (inner.matches(stem)) return true
            }
        }
        return false
    }

    /**
     * Returns up to limit dictionary words that extend the prefix, excluding the prefix itself.
     */
    fun complete(prefix: String, dialect: String, limit: Int = 8): List<String> {
        val clean = clean(prefix)
        if (clean.isEmpty() || limit <= 0) return emptyList()
        val lexicon = loaded[normalizeDialect(dialect)] ?: return emptyList()
        // Bounded scan: keep the first COMPLETE_WINDOW words that extend the
        // prefix, then return the shortest ones, alphabetical among equals.
        val out = ArrayList<String>(64)
        var loops = 0
        // The set is sorted, so all words starting with clean sit in one run beginning at clean.
        for (w in lexicon.words.tailSet(clean, true)) {
            // Caps the scan at COMPLETE_WINDOW words, so for a short prefix the result is the
            // shortest among the first 400 in alphabetical order, not over the whole run.
            if (loops++ >= COMPLETE_WINDOW) break
            // The first word without the prefix ends the run.
            if (!w.startsWith(clean)) break
            if (w != clean) out += w
        }
        // E.g. "cart", "car", "care" sort as "car", "care", "cart": length first, then
        // alphabetical.
        return out.sortedWith(compareBy<String> { it.length }.thenBy { it }).take(limit)
    }

    // Plain letter -> Mari diacritic letter tried per position by
    // diacriticFormCandidates, per dialect.
    private val MEADOW_VARIANTS = mapOf(
        'н' to 'ҥ', 'о' to 'ӧ', 'у' to 'ӱ', 'э' to 'ӭ',
    )
    /**
     * Hill adds variants for 'а' and 'ы' and has none for 'э'; meadow is the reverse for 'э'.
     */
    private val HILL_VARIANTS = mapOf(
        'н' to 'ҥ', 'о' to 'ӧ', 'у' to 'ӱ', 'а' to 'ӓ', 'ы' to 'ӹ',
    )

    /**
     * Returns dictionary forms, including inflected ones recognized by contains(), that differ
     * from the input by adding diacritics at letters that have a variant.
     */
    fun diacriticFormCandidates(word: String, dialect: String, limit: Int = 4): List<String> {
        val d = normalizeDialect(dialect)
        if (d != "meadow" && d != "hill") return emptyList()
        val clean = clean(word)
        if (clean.length < 2) return emptyList()
        val lexicon = loaded[d] ?: return emptyList()
        val map = if (d == "hill") HILL_VARIANTS else MEADOW_VARIANTS
        // Indices whose letter has a diacritic variant in this dialect.
        val positions = clean.indices.filter { map.containsKey(clean[it]) }
        // With no variable letters, or more than MAX_VARIANT_POSITIONS of them (more than 128
        // combinations), falls back to the precomputed folded-form lookup.
        if (positions.isEmpty() || positions.size > MAX_VARIANT_POSITIONS) {
            return diacriticCandidates(clean, d, limit, includeWhenExact = true)
        }
        val out = linkedSetOf<String>()
        // Stored words sharing the folded form are put in first, ahead of generated variants.
        lexicon.noDiacritics[foldMariDiacritics(clean)].orEmpty().forEach { forced ->
            if (forced != clean) out += forced
        }
        val buf = clean.toCharArray()
        // Each mask from 1 to 2^n - 1 picks a subset of positions to change; bit i controls
        // positions[i]. With positions [0, 3], mask 2 (binary 10) changes only position 3.
        val combos = 1 shl positions.size
        for (mask in 1 until combos) {
            for (i in positions.indices) {
                val pos = positions[i]
                // Every position is rewritten on each pass, so nothing carries over from the
                // previous mask.
                buf[pos] = if ((mask and (1 shl i)) != 0) map.getValue(clean[pos]) else clean[pos]
            }
            val variant = String(buf)
            if (variant != clean && contains(variant, d)) out += variant
            // Stops once there are twice limit candidates, leaving room for the sort below to pick
            // the closest.
            if (out.size >= limit * 2) break
        }
        // Ranks by how many characters differ from the input. The sort is stable, so ties keep
        // insertion order: stored words first, then mask order.
        return out
            .sortedBy { cand ->
                cand.indices.count { i -> clean.getOrNull(i) != cand[i] }
            }
            .take(limit)
    }

    // A glide trace matches a dictionary word that starts with the trace's first
    // letter (also tried folded and with its Mari diacritic), ends with the
    // trace's last folded letter, is at most two letters longer than the trace,
    // and whose squeezed (repeat-collapsed) folded skeleton is a subsequence of
    // the folded trace.
    fun glideCandidates(trace: String, dialect: String, limit: Int = 200): List<String> {
        val raw = clean(trace)
        if (raw.length < 2) return emptyList()
        val lexicon = loaded[normalizeDialect(dialect)] ?: return emptyList()
        val folded = foldMariDiacritics(raw)
        val first = raw[0]
        val last = folded[folded.length - 1]
        // The trace's first letter, its folded form and its diacritic form, without duplicates. A
        // trace starting with 'о' is tried as 'о' and 'ӧ'.
        val firstForms = linkedSetOf(first, foldMariDiacritics(first.toString())[0])
        MARI_UNFOLD[first]?.let { firstForms += it }
        val out = ArrayList<String>()
        for (f in firstForms) {
            var loops = 0
            // One sorted scan per start letter, each capped at 60000 words; the limit on output is
            // shared across all scans.
            for (w in lexicon.words.tailSet(f.toString(), true)) {
                if (loops++ >= 60000 || out.size >= limit) break
                // Sorting groups words by first letter, so the scan stops where that letter ends.
                if (w.isEmpty() || w[0] != f) break
                // Words more than two letters longer than the trace are skipped.
                if (w.length < 2 || w.length > raw.length + 2) continue
                val fw = foldMariDiacritics(w)
                if (fw[fw.length - 1] != last) continue
                // E.g. trace "hhelllo" and word "hello": the folded word squeezes to "helo", which
                // appears in order within the trace, so it is accepted.
                if (isSubsequence(squeeze(fw), folded)) out += w
            }
        }
        return out
    }

    /**
     * Collapses runs of the same character, e.g. "hello" becomes "helo".
     */
    private fun squeeze(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s) if (sb.isEmpty() || sb[sb.length - 1] != c) sb.append(c)
        return sb.toString()
    }

    /**
     * Matches needle greedily, left to right, against hay. "helo" in "hxexlo" gives true; "hole"
     * in "hello" gives false because 'e' is needed after 'l'.
     */
    private fun isSubsequence(needle: String, hay: String): Boolean {
        var i = 0
        for (c in hay) {
            if (i < needle.length && needle[i] == c) i++
        }
        return i == needle.length
    }

    // Dictionary words that differ from the input only by Mari diacritics.
    fun diacriticCandidates(
        word: String,
        dialect: String,
        limit: Int = 6,
        includeWhenExact: Boolean = false,
    ): List<String> {
        val d = normalizeDialect(dialect)
        if (d != "meadow" && d != "hill") return emptyList()
        val clean = clean(word)
        if (clean.length < 2) return emptyList()
        val lexicon = loaded[d] ?: return emptyList()
        // A word that is already valid yields nothing unless includeWhenExact is set.
        if (!includeWhenExact && contains(clean, d)) return emptyList()
        // Candidates are stored words that share the input's folded form, taken in stored order.
        return lexicon.noDiacritics[foldMariDiacritics(clean)].orEmpty()
            .asSequence()
            .filterNot { it.equals(clean, ignoreCase = true) }
            .take(limit)
            .toList()
    }

    // Bounded nearest-word correction for swipe traces/typos: jump to words
    // sharing the first 1-4 letters, then reject anything with an edit distance
    // greater than maxDistance.
    fun correctionCandidates(
        word: String,
        dialect: String,
        limit: Int = 6,
        maxDistance: Int = 1,
    ): List<String> {
        val clean = clean(word)
        // Inputs shorter than three letters are not corrected.
        if (clean.length < 3) return emptyList()
        val lexicon = loaded[normalizeDialect(dialect)] ?: return emptyList()
        if (contains(clean, dialect)) return emptyList()
        // The shared prefix is the input length minus 2, clamped to 1..4: length 3 gives 1, length
        // 5 gives 3, length 8 gives 4.
        val prefixLen = (clean.length - 2).coerceIn(1, 4)
        val prefix = clean.take(prefixLen)
        val scored = ArrayList<Pair<String, Int>>()
        var loops = 0
        for (candidate in lexicon.words.tailSet(prefix, true)) {
            // At most 180 words after the prefix are examined.
            if (loops++ >= 180) break
            if (!candidate.startsWith(prefix)) break
            // The edit distance is at least the length difference, so such words cannot qualify
            // and are skipped before the full distance is computed.
            if (kotlin.math.abs(candidate.length - clean.length) > maxDistance) continue
            val distance = editDistanceLimited(clean, candidate, maxDistance)
            if (distance <= maxDistance) scored += candidate to distance
        }
        // Ordered by distance, then by closeness in length, then alphabetically.
        return scored
            .sortedWith(
                compareBy<Pair<String, Int>> { it.second }
                    .thenBy { kotlin.math.abs(it.first.length - clean.length) }
                    .thenBy { it.first },
            )
            .map { it.first }
            .distinct()
            .take(limit)
    }

    /**
     * Build the fast Mari morphology index: suffix rules from the generated .aff
     * plus stem -> Hunspell-flag lexical bits from the generated .dic. Rules are
     * bucketed by added suffix so lookup only examines suffixes that actually
     * match the tail of the candidate word.
     */
    private fun loadFastMorphology(
        d: String,
        words: MutableSet<String>,
        stemFlags: MutableMap<String, MutableSet<String>>,
    ): Pair<Map<String, List<FastSuffixRule>>, Int> {
        // Both file names come from MariSpellChecker's constants for the chosen dialect.
        val affAsset = if (d == "hill") MariSpellChecker.HILL_AFF else MariSpellChecker.MEADOW_AFF
        val dicAsset = if (d == "hill") MariSpellChecker.HILL_DIC else MariSpellChecker.MEADOW_DIC
        // Flags are parsed as single characters until a FLAG line changes the format; the format
        // in force when an SFX block is read is the one applied to its continuation flags.
        var flagFormat = "short"
        val rulesByAdd = HashMap<String, MutableList<FastSuffixRule>>()
        var maxAddLength = 0
        openAsset(affAsset).bufferedReader(Charsets.UTF_8).use { br ->
            while (true) {
                val line = br.readLine() ?: break
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#")) continue
                // Splits the header into whitespace-separated fields: keyword, flag, cross-product
                // marker, entry count.
                val parts = WS.split(t)
                if (parts.isEmpty()) continue
                when (parts[0].uppercase(Locale.ROOT)) {
                    "FLAG" -> if (parts.size > 1) flagFormat = parts[1].lowercase(Locale.ROOT)
                    // Prefix rules are not used; skip their entry lines.
                    "PFX" -> if (parts.size >= 4) {
                        // Reads and discards the declared number of prefix entry lines.
                        repeat(parts[3].toIntOrNull() ?: 0) { br.readLine() }
                    }
                    "SFX" -> if (parts.size >= 4) {
                        val count = parts[3].toIntOrNull() ?: 0
                        repeat(count) {
                            // A missing line ends reading for this entry, and the remaining
                            // iterations hit end of input the same way.
                            val entry = br.readLine() ?: return@repeat
                            val ep = WS.split(entry.trim())
                            // A line that is too short or does not start with SFX is still
                            // consumed, but it is skipped.
                            if (ep.size < 4 || !ep[0].equals("SFX", ignoreCase = true)) return@repeat
                            val flag = ep[1]
                            // "0" in the strip field means nothing is stripped.
                            val strip = if (ep[2] == "0") "" else ep[2]
                            val affixField = ep[3]
                            val add = affixField.substringBefore('/')
                            val continuationRaw = affixField.substringAfter('/', "")
                            val continuationFlags = parseFlags(continuationRaw, flagFormat)
                            val addValue = if (add == "0") "" else add
                            // Rules with an empty suffix are skipped.
                            if (addValue.isEmpty()) return@repeat
                            // The condition is the fifth field, cut at the first '+' and then at
                            // the first '='.
                            val condition = if (ep.size >= 5) ep[4].substringBefore('+').substringBefore('=') else ""
                            val rule = FastSuffixRule(
                                flag = flag,
                                strip = strip,
                                add = addValue,
                                continuationFlags = continuationFlags,
                                conditionTemplate = suffixConditionTemplate(condition),
                            )
                            // Rules are grouped by the text they add, so matchingSuffixRules can
                            // find them by a single map lookup per tail length.
                            rulesByAdd.getOrPut(addValue) { ArrayList(2) } += rule
                            // Bounds how many tail lengths matchingSuffixRules has to try.
                            if (addValue.length > maxAddLength) maxAddLength = addValue.length
                        }
                    }
                }
            }
        }
        // Stem flags from the .dic feed the suffix-rule checks in contains().
        openAsset(dicAsset).bufferedReader(Charsets.UTF_8).use { br ->
            readDicWithFlags(br, words, stemFlags, flagFormat)
        }
        // Borrowed words are added without flags, so they are only recognized as exact words.
        readDicAsset(MariSpellChecker.RUSSIAN_BORROWED_DIC, words)
        // The lists are copied into read-only lists before being stored in the Lexicon.
        return rulesByAdd.mapValues { it.value.toList() } to maxAddLength
    }

    /** Like readDicAsset but also records Hunspell flags for each stem. */
    private fun readDicWithFlags(
        reader: BufferedReader,
        words: MutableSet<String>,
        stemFlags: MutableMap<String, MutableSet<String>>,
        flagFormat: String,
    ) {
        // Only the first non-empty line may be the all-digit entry count, and it is skipped.
        var first = true
        reader.forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachLine
            if (first) {
                first = false
                if (line.all { it.isDigit() }) return@forEachLine
            }
            // Anything after a tab or " +" is dropped before the word and flags are split.
            val base = line.substringBefore('\t').substringBefore(" +")
            // Word and flags are split on the first '/'.
            val slash = base.indexOf('/')
            val wordRaw = if (slash >= 0) base.substring(0, slash) else base
            val flagRaw = if (slash >= 0) base.substring(slash + 1) else ""
            val word = wordRaw.replace("\\/", "/").trim().lowercase(Locale.ROOT)
            // Words of fewer than two characters are dropped, along with their flags.
            if (word.length < 2) return@forEachLine
            words.add(word)
            if (flagRaw.isNotEmpty()) {
                // Flags from repeated entries of the same word are merged.
                stemFlags.getOrPut(word) { linkedSetOf() } += parseFlags(flagRaw, flagFormat)
            }
        }
    }

    /**
     * "long" reads two-character flags ("AABB" gives AA and BB), "num" reads comma-separated
     * numbers, and any other format treats each character as one flag.
     */
    private fun parseFlags(raw: String, format: String): Set<String> = when (format.lowercase(Locale.ROOT)) {
        "long" -> raw.chunked(2).filter { it.isNotEmpty() }.toSet()
        "num" -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        else -> raw.map { it.toString() }.toSet()
    }

    /**
     * A blank condition or "." means no restriction. Otherwise hyphens are escaped and "$" anchors
     * the pattern at the stem's end, e.g. "[^ae]" becomes "[^ae]$".
     */
    private fun suffixConditionTemplate(condition: String): String? {
        if (condition.isBlank() || condition == ".") return null
        return condition.replace("-", "\\-") + "$"
    }

    /**
     * Same line handling as readDicWithFlags, but everything after '/' is discarded and only words
     * are collected.
     */
    private fun readDicAsset(asset: String, output: MutableSet<String>) {
        openAsset(asset).bufferedReader(Charsets.UTF_8).useLines { lines ->
            var first = true
            for (line in lines) {
                val t = line.trim()
                if (t.isEmpty()) continue
                if (first) {
                    first = false
                    if (t.all { it.isDigit() }) continue
                }
                val word = t.substringBefore('\t')
                    .substringBefore(" +")
                    .substringBefore('/')
                    .replace("\\/", "/")
                    .trim()
                    .lowercase(Locale.ROOT)
                if (word.length >= 2) output.add(word)
            }
        }
    }

    /**
     * An unrecognized dialect reads the meadow word lists, but it is stored under its own name and
     * gets no morphology.
     */
    private fun assetListFor(dialect: String): List<String> = when (dialect) {
        "hill" -> listOf(MariSpellChecker.HILL_DIC, MariSpellChecker.RUSSIAN_BORROWED_DIC)
        "meadow" -> listOf(MariSpellChecker.MEADOW_DIC, MariSpellChecker.RUSSIAN_BORROWED_DIC)
        "russian" -> listOf(MariSpellChecker.RUSSIAN_DIC)
        "english" -> listOf(MariSpellChecker.ENGLISH_DIC)
        else -> listOf(MariSpellChecker.MEADOW_DIC, MariSpellChecker.RUSSIAN_BORROWED_DIC)
    }

    /**
     * Only these two exact lowercase aliases are mapped; any other value is used unchanged as the
     * key.
     */
    private fun normalizeDialect(dialect: String): String = when (dialect) {
        "rus" -> "russian"
        "eng" -> "english"
        else -> dialect
    }

    /**
     * Lowercases, then keeps only Cyrillic and Latin lowercase letters, the Mari diacritic
     * letters, apostrophes and hyphens. " Hello, World! " becomes "helloworld".
     */
    private fun clean(value: String): String = value.trim()
        .lowercase(Locale.ROOT)
        .filter { ch ->
            ch in 'а'..'я' || ch in 'a'..'z' || ch == 'ё' || ch == 'ҥ' || ch == 'ӓ' || ch == 'ӧ' ||
                ch == 'ӱ' || ch == 'ӹ' || ch == 'ӭ' || ch == '\'' || ch == '-'
        }

    companion object {
        private const val COMPLETE_WINDOW = 400
        private const val MAX_VARIANT_POSITIONS = 7
        private val WS = Regex("\\s+")

        // Plain letter -> Mari diacritic letter, used to widen the start letters
        // of a glide trace.
        private val MARI_UNFOLD = mapOf(
            'н' to 'ҥ', 'о' to 'ӧ', 'у' to 'ӱ', 'а' to 'ӓ', 'ы' to 'ӹ', 'э' to 'ӭ',
        )

        /**
         * Lowercases first, then maps each Mari diacritic letter and 'ё' to its plain base letter.
         * "Пӧрт" becomes "порт".
         */
        fun foldMariDiacritics(value: String): String = buildString(value.length) {
            for (ch in value.lowercase(Locale.ROOT)) {
                append(
                    when (ch) {
                        'ӧ' -> 'о'
                        'ӱ' -> 'у'
                        'ӹ' -> 'ы'
                        'ӓ' -> 'а'
                        'ӭ' -> 'э'
                        'ҥ' -> 'н'
                        'ё' -> 'е'
                        else -> ch
                    },
                )
            }
        }

        /**
         * Levenshtein distance computed with two rows. If every cell in a row exceeds limit, later
         * rows cannot come back within limit, so limit + 1 is returned early. "cat" against "cut"
         * with limit 1 returns 1.
         */
        internal fun editDistanceLimited(a: String, b: String, limit: Int): Int {
            var previous = IntArray(b.length + 1) { it }
            var current = IntArray(b.length + 1)
            for (i in 1..a.length) {
                current[0] = i
                var rowMin = current[0]
                for (j in 1..b.length) {
                    val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                    current[j] = minOf(
                        current[j - 1] + 1,
                        previous[j] + 1,
                        previous[j - 1] + cost,
                    )
                    if (current[j] < rowMin) rowMin = current[j]
                }
                if (rowMin > limit) return limit + 1
                // The rows are swapped so both arrays are reused; after the last swap, previous
                // holds the final row.
                val tmp = previous
                previous = current
                current = tmp
            }
            return previous[b.length]
        }
    }
}
