package com.dralalin.keyboard.spell

import android.content.Context
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * Проверка орфографии на устройстве по словарям формата Hunspell (`.aff`/`.dic`) на чистом Kotlin:
 * распознаёт формы слова с суффиксами и префиксами, а не только слова из списка.
 *
 * Суффиксы индексируются по последнему символу своей добавки, префиксы — по первому, так что
 * для каждой формы перебираются только аффиксы, которые могли её дать.
 *
 * Также даёт предложения исправлений ([suggest]) и дополнение по префиксу ([complete]).
 */
class MariSpellChecker private constructor() {

    private data class AffixRule(
        val flag: String,
        val strip: String,
        val add: String,
        val cont: Set<String>,
        val crossproduct: Boolean,
        val isPrefix: Boolean,
        val condition: String,
    ) {
        // Регекс условия собирается один раз на правило.
        private val reTest: Regex =
            if (isPrefix) Regex("^(?:$condition)") else Regex("(?:$condition)$")

        /**
         * Suffix conditions are anchored at the end of the stem and prefix conditions at its
         * start, so a condition like "[^y]" on a suffix checks only the stem's last letter. An
         * empty condition matches every stem.
         */
        fun matches(word: String): Boolean = word.contains(reTest)

        /** Восстанавливает стем из [word], отменяя добавку аффикса. */
        fun restoreStem(word: String): String? {
            // For a suffix, the form minus add plus strip gives the stem: with strip "y" and add
            // "ies", "flies" gives "fl" + "y" = "fly". An empty add only appends strip.
            if (!isPrefix) {
                return if (add != "") {
                    if (!word.endsWith(add)) return null
                    word.dropLast(add.length) + strip
                } else {
                    word + strip
                }
            }
            // For a prefix, the stem is strip plus the form after add: with strip "" and add "un",
            // "undo" gives "do".
            return if (add != "") {
                if (!word.startsWith(add)) return null
                strip + word.substring(add.length)
            } else {
                strip + word
            }
        }

        /** Применяет суффиксное правило к стему и возвращает полученную форму. */
        fun applyToStem(stem: String): String? {
            // Only suffix rules produce forms, and a prefix rule always returns null here.
            if (isPrefix) return null
            return if (strip == "") {
                stem + add
            } else {
                // The stem must end with strip, or the rule cannot apply: "fly" with strip "y" and
                // add "ies" gives "flies".
                if (!stem.endsWith(strip)) return null
                stem.dropLast(strip.length) + add
            }
        }

        /** Снимает префикс со слова [word], восстанавливая стем (см. [restoreStem]). */
        fun restoreStemWord(word: String): String? = restoreStem(word)
    }

    /**
     * A word listed on several .dic lines keeps one flag set per line, and check accepts a form
     * when any one set passes.
     */
    private val stems: HashMap<String, MutableList<Set<String>>> = HashMap()

    private val suffixes: MutableList<AffixRule> = ArrayList()
    private val prefixes: MutableList<AffixRule> = ArrayList()

    // Индексы аффиксов: суффиксы — по ПОСЛЕДНЕМУ символу add, префиксы — по ПЕРВОМУ.
    // Аффиксы с пустым add не привязаны к символу, хранятся отдельно и пробуются всегда.
    private val suffixByLast: HashMap<Char, MutableList<AffixRule>> = HashMap()
    private val prefixByFirst: HashMap<Char, MutableList<AffixRule>> = HashMap()
    private val suffixEmptyAdd: MutableList<AffixRule> = ArrayList()
    private val prefixEmptyAdd: MutableList<AffixRule> = ArrayList()

    // Суффиксы по флагу — для порождения форм от стема в [generateNearbyForms].
    private val suffixByFlag: HashMap<String, MutableList<AffixRule>> = HashMap()

    private var forbiddenFlag: String? = null
    private var needaffixFlag: String? = null
    private var flagFormat = "short" // short | UTF-8 | long | num

    /**
     * indexAffixes appends to the index lists, so running it twice would duplicate each rule.
     * Rules come only from readAff, before the first finishLoad.
     */
    private var affixIndexBuilt = false

    // Отсортированные ключи стемов в нижнем регистре для поиска по префиксу
    // ([complete], [generateNearbyForms]). Строится в [finishLoad].
    private var sortedLower: List<String> = emptyList()

    /** Число стемов в словаре. */
    val stemCount: Int get() = stems.size

    /** Есть ли [word] (без пробелов по краям, в нижнем регистре) среди стемов словаря. */
    fun isExactStem(word: String): Boolean {
        val clean = word.trim().lowercase(Locale.ROOT)
        return clean.isNotEmpty() && clean in stems
    }

    /**
     * Computed on first use. Stems added later by mergeStems do not extend it.
     */
    private val alphabet: List<String> by lazy {
        // Буквы всех стемов словаря плюс марийский кириллический алфавит.
        val base = LinkedHashSet<String>()
        for (w in stems.keys) for (ch in w) base.add(ch.lowercase(Locale.ROOT))
        for (ch in "абвгдеёжзийклмнопрстуфхцчшщъыьэюяӓӧӱӹӭҥ") base.add(ch.toString())
        return@lazy base.toList()
    }

    /** Число суффиксных и префиксных правил. */
    val suffixCount: Int get() = suffixes.size
    val prefixCount: Int get() = prefixes.size

    // ─────────── Дозагрузка стемов ───────────

    /**
     * Добавляет стемы из ассета [dicAsset] к уже загруженным и вызывает [finishLoad], чтобы
     * [sortedLower] ([complete], [suggest], [generateNearbyForms]) учитывал новые слова.
     */
    fun mergeStems(context: Context, dicAsset: String) {
        // Flags in the merged file are parsed with the FLAG format of the loaded .aff. Affix rules
        // stay as they are.
        context.assets.open(dicAsset).bufferedReader().use { readDic(it) }
        finishLoad()
    }

    /** То же, что [mergeStems], но из текста `.dic`. */
    fun mergeStemsFromText(dicText: String) {
        readDic(BufferedReader(InputStreamReader(ByteArrayInputStream(dicText.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))
        finishLoad()
    }

    /** Завершить загрузку: индекс аффиксов (один раз) и отсортированный список стемов. */
    private fun finishLoad() {
        if (!affixIndexBuilt) {
            indexAffixes()
            affixIndexBuilt = true
        }
        // Case variants of one stem collapse into a single entry. Sorting is what lowerBound
        // relies on.
        sortedLower = stems.keys.map { it.lowercase(Locale.ROOT) }.distinct().sorted()
    }

    /**
     * The result depends on flagFormat, so FLAG must be read before any affix or .dic flags. For
     * "long", "AaBb" gives {"Aa","Bb"}. For "num", "12,3" gives {"12","3"}.
     */
    private fun parseFlags(s: String): Set<String> {
        if (s.isEmpty()) return emptySet()
        return when (flagFormat) {
            "short", "UTF-8" -> s.map { it.toString() }.toSet()
            "long" -> s.chunked(2).toSet() // non-overlapping pairs
            "num" -> Regex("""\d+(?=,|$)""").findAll(s).map { it.value }.toSet()
            else -> throw IllegalArgumentException("Unknown flag format: $flagFormat")
        }
    }

    private fun readAff(reader: BufferedReader) {
        while (true) {
            val line = reader.readLine() ?: return
            val l = line.trim()
            if (l.isEmpty() || l.startsWith("#")) continue
            val tok = WS.split(l)
            when (tok[0].uppercase(Locale.ROOT)) {
                "PFX", "SFX" -> if (tok.size >= 4) {
                    val count = tok[3].toIntOrNull() ?: continue
                    val isPrefix = tok[0].equals("PFX", ignoreCase = true)
                    val cross = tok[2]
                    // Consumes exactly count lines after the header whatever they hold. At end of
                    // input every remaining iteration reads null and adds nothing.
                    repeat(count) {
                        val affixLine = reader.readLine() ?: return@repeat
                        parseAffixLine(affixLine, cross, isPrefix)?.let {
                            (if (isPrefix) prefixes else suffixes).add(it)
                        }
                    }
                }
                "FLAG" -> {
                    val name = if (tok.size > 1) tok[1].lowercase(Locale.ROOT) else "short"
                    // An unrecognised FLAG value is treated as "long".
                    flagFormat = when (name) {
                        "short" -> "short"
                        "utf-8" -> "UTF-8"
                        "long" -> "long"
                        "num" -> "num"
                        else -> "long"
                    }
                }
                "FORBIDDENWORD" -> if (tok.size > 1) forbiddenFlag = parseFlags(tok[1]).firstOrNull()
                "NEEDAFFIX" -> if (tok.size > 1) needaffixFlag = parseFlags(tok[1]).firstOrNull()
                else -> {}
            }
        }
    }

    /**
     * Expects "SFX flag strip add[/cont] [condition ...]". A line with fewer than 4 tokens still
     * counts toward the header's count.
     */
    private fun parseAffixLine(line: String, crossproduct: String, isPrefix: Boolean): AffixRule? {
        val tok = WS.split(line.trim())
        if (tok.size < 4) return null
        // "0" в поле strip означает пустую строку.
        val strip = if (tok[2] == "0") "" else tok[2]
        val addcont = tok[3]
        val slash = addcont.indexOf('/')
        var add = if (slash == -1) addcont else addcont.substring(0, slash)
        var contStr = if (slash == -1) "" else addcont.substring(slash + 1)
        // "ing//AB" first yields cont "/AB", which is cut to "AB".
        if (contStr.startsWith("/")) contStr = contStr.substringAfterLast("/")
        if (add == "0") add = ""
        val cont = parseFlags(contStr)
        // With 6 or more tokens the fifth is the condition. With exactly 5, only the text before
        // the first '+' or '=' is kept. With 4 the condition is empty and matches every stem.
        val cond = when {
            tok.size >= 6 -> tok[4]
            tok.size == 5 -> {
                val f4 = tok[4]
                PLUS_EQ.find(f4)?.let { f4.substring(0, it.range.first) } ?: f4
            }
            else -> ""
        }
        // Cross-product is on only for the exact header value "Y".
        return AffixRule(tok[1], strip, add, cont, crossproduct == "Y", isPrefix, cond)
    }

    private fun readDic(reader: BufferedReader) {
        var lineNum = 0
        while (true) {
            val line = reader.readLine() ?: return
            lineNum++
            // Первая строка .dic может содержать число записей.
            if (lineNum == 1 && DIC_COUNT.containsMatchIn(line)) continue
            val m = DIC_TAG.find(line)
            var tagsAt = m?.range?.first
            val tab = line.indexOf('\t')
            // The entry ends at the earlier of a tab or a " xx:" style field.
            if (tab != -1 && (tagsAt == null || tagsAt > tab)) tagsAt = tab
            val raw = if (tagsAt != null) line.substring(0, tagsAt) else line

            var word = raw
            var flagStr = ""
            // Flags are split off only at exactly one unescaped slash. A leading slash or two or
            // more slashes keep the whole text as the word.
            if (!word.startsWith("/")) {
                val split = DIC_SLASH.findAll(word).toList()
                if (split.size == 1) {
                    val at = split[0].range.first
                    flagStr = word.substring(at + 1)
                    word = word.substring(0, at)
                }
            }
            // Unescaping comes after the split, so "a\/b/X" gives word "a/b" with flags "X".
            word = word.replace("\\/", "/")
            word = word.trim()
            if (word.isEmpty()) continue
            // A repeated word adds another flag set instead of replacing the first.
            stems.getOrPut(word) { ArrayList() }.add(parseFlags(flagStr))
        }
    }

    private fun indexAffixes() {
        for (s in suffixes) {
            suffixByFlag.getOrPut(s.flag) { ArrayList() }.add(s)
            if (s.add.isNotEmpty()) suffixByLast.getOrPut(s.add.last()) { ArrayList() }.add(s)
            else suffixEmptyAdd.add(s)
        }
        for (p in prefixes) {
            if (p.add.isNotEmpty()) prefixByFirst.getOrPut(p.add.first()) { ArrayList() }.add(p)
            else prefixEmptyAdd.add(p)
        }
    }

    // ───────────────────────── Корректность (восстановление стема) ─────────────────────────

    /** Суффиксы, которые могли дать [form]: с пустым add и с add, оканчивающимся на последнюю букву [form]. */
    private fun candidateSuffixes(form: String): List<AffixRule> {
        if (form.isEmpty()) return suffixEmptyAdd.toList()
        val out = ArrayList<AffixRule>()
        out.addAll(suffixEmptyAdd)
        suffixByLast[form.last()]?.let { out.addAll(it) }
        return out
    }

    private fun candidatePrefixes(form: String): List<AffixRule> {
        val out = ArrayList<AffixRule>()
        out.addAll(prefixEmptyAdd)
        if (form.isNotEmpty()) prefixByFirst[form.first()]?.let { out.addAll(it) }
        return out
    }

    private fun getStems(word: String): List<Set<String>>? = stems[word]

    /**
     * Все разборы [form] как `(стем, [суффиксы])`: (а) один суффикс на стеме; (б) два суффикса,
     * где внутренний разрешает внешний через свой `cont`.
     */
    private fun suffixDecompositions(form: String): Sequence<Pair<String, List<AffixRule>>> = sequence {
        // The sequence is lazy, so check stops at the first accepted stem. A condition is tested
        // on the restored stem, not on the form.
        for (s1 in candidateSuffixes(form)) {
            val b1 = s1.restoreStem(form) ?: continue
            if (!s1.matches(b1)) continue
            yield(b1 to listOf(s1))
            for (s2 in candidateSuffixes(b1)) {
                // The outer suffix s1 may follow s2 only if s2's continuation flags contain s1's
                // flag. Form = stem + s2.add + s1.add, at most two suffixes deep.
                if (s1.flag !in s2.cont) continue
                val b2 = s2.restoreStem(b1) ?: continue
                if (!s2.matches(b2)) continue
                yield(b2 to listOf(s2, s1)) // внутренний (ближний к основе) суффикс первым
            }
        }
    }

    /**
     * Stem flags and every affix's continuation flags are pooled, so an affix is allowed either by
     * the stem or by another affix in the same form. A forbidden stem allows no form.
     */
    private fun good(baseFlags: Set<String>, slist: List<AffixRule>, prefix: AffixRule?): Boolean {
        val fb = forbiddenFlag
        if (fb != null && fb in baseFlags) return false
        val allFlags = HashSet<String>(baseFlags)
        if (prefix != null) allFlags.addAll(prefix.cont)
        for (s in slist) allFlags.addAll(s.cont)

        // Префикс вместе с суффиксами допустим, только если у всех них разрешено кросс-произведение.
        if (prefix != null && slist.isNotEmpty()) {
            if (!prefix.crossproduct) return false
            for (s in slist) if (!s.crossproduct) return false
        }
        if (prefix != null && prefix.flag !in allFlags) return false
        for (s in slist) if (s.flag !in allFlags) return false
        val na = needaffixFlag
        if (na != null && slist.isEmpty() && prefix == null && baseFlags.any { na in it }) return false
        return true
    }

    // ───────────────────────── Публичное API ─────────────────────────

    /** Проверить форму [word] в словаре (со стемом + аффикс валидно). */
    fun check(word: String): Boolean {
        // Digits with an optional decimal part are accepted without the dictionary: "3.14" passes,
        // "3," does not.
        if (NUMBER.matches(word)) return true

        // Слово с заглавной буквы проверяется и в нижнем регистре.
        val words = ArrayList<String>(2)
        words.add(word)
        // Only a capital first letter adds a variant, and then the whole word is lowercased.
        if (word.isNotEmpty() && word[0].isUpperCase()) words.add(word.lowercase(Locale.ROOT))

        for (w in words) {
            // A word that is itself a stem is accepted unless its flags forbid it or need an affix.
            if (getStems(w)?.any { good(it, emptyList(), null) } == true) return true

            for ((bs, slist) in suffixDecompositions(w)) {
                val fl = getStems(bs) ?: continue
                if (fl.any { good(it, slist, null) }) return true
            }

            for (p in candidatePrefixes(w)) {
                val mw = p.restoreStemWord(w) ?: continue
                if (!p.matches(mw)) continue
                val fl = getStems(mw)
                if (fl != null && fl.any { good(it, emptyList(), p) }) return true
                // Suffixes are tried under a prefix only when the prefix allows cross-product.
                // good also requires it of each suffix.
                if (p.crossproduct) {
                    for ((bs, slist) in suffixDecompositions(mw)) {
                        val fl2 = getStems(bs) ?: continue
                        if (fl2.any { good(it, slist, p) }) return true
                    }
                }
            }
        }
        return false
    }

    /** Как [check], но также возвращает описание найденного разбора (пустое, если слово не принято). */
    fun analyze(word: String): Pair<Boolean, String> {
        // This mirrors check step for step, so both must change together to give the same verdict.
        if (NUMBER.matches(word)) return true to "число"
        val words = ArrayList<String>(2)
        words.add(word)
        if (word.isNotEmpty() && word[0].isUpperCase()) words.add(word.lowercase(Locale.ROOT))

        for (w in words) {
            if (getStems(w)?.any { good(it, emptyList(), null) } == true) return true to "основа из словаря"
            for ((bs, slist) in suffixDecompositions(w)) {
                val fl = getStems(bs) ?: continue
                if (fl.any { good(it, slist, null) }) return true to describe(bs, slist, null)
            }
            for (p in candidatePrefixes(w)) {
                val mw = p.restoreStemWord(w) ?: continue
                if (!p.matches(mw)) continue
                val fl = getStems(mw)
                if (fl != null && fl.any { good(it, emptyList(), p) }) return true to describe(mw, emptyList(), p)
                if (p.crossproduct) {
                    for ((bs, slist) in suffixDecompositions(mw)) {
                        val fl2 = getStems(bs) ?: continue
                        if (fl2.any { good(it, slist, p) }) return true to describe(bs, slist, p)
                    }
                }
            }
        }
        return false to ""
    }

    private fun describe(base: String, slist: List<AffixRule>, prefix: AffixRule?): String {
        val parts = ArrayList<String>()
        parts.add(if (prefix != null) "префикс(${prefix.flag})" else "основа")
        parts.add(base)
        for (s in slist) parts.add(s.add.ifEmpty { "∅" })
        return parts.joinToString(" + ")
    }

    /**
     * Стемы словаря (в нижнем регистре), начинающиеся с [prefix], в лексикографическом порядке,
     * не больше [limit]. Начало ищется бинарным поиском по [sortedLower].
     */
    fun complete(prefix: String, limit: Int): List<String> {
        val p = prefix.trim().lowercase(Locale.ROOT)
        // An empty prefix returns nothing rather than the whole dictionary.
        if (p.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        val arr = sortedLower
        var i = lowerBound(arr, p)
        while (i < arr.size && out.size < limit) {
            val w = arr[i]
            // The list is sorted, so the first word without the prefix ends the range.
            if (!w.startsWith(p)) break
            out.add(w)
            i++
        }
        return out
    }

    private fun lowerBound(list: List<String>, key: String): Int {
        var lo = 0
        var hi = list.size
        while (lo < hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            // The result is the first index whose word is >= key, or list.size if none is.
            if (list[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Предложить исправления для [word]. Сначала — настоящие формы близких стемов
     * ([generateNearbyForms]), затем слова на расстоянии одной правки, при [deep] и нехватке —
     * двух малых правок, затем дополнение по префиксу. Результат сортируется по расстоянию
     * Левенштейна до [word], затем по разнице длины и по длине.
     */
    fun suggest(word: String, limit: Int = 5, includeIfCorrect: Boolean = false, deep: Boolean = true): List<String> {
        val w = word.trim().lowercase(Locale.ROOT)
        if (w.length < 2) return emptyList()
        // A correct word gets no suggestions unless includeIfCorrect is set.
        if (check(w) && !includeIfCorrect) return emptyList()
        val out = LinkedHashSet<String>()

        // (0) PRIMARY: real morphology — generate forms a stem + its affixes would actually produce.
        for (c in generateNearbyForms(w, limit * 8).sortedWith(
            compareBy<String> { levenshtein(it, w) }.thenBy { kotlin.math.abs(it.length - w.length) }
        )) {
            // Generated forms are not passed through check. The pool is limit * 8, so 40 forms for
            // limit 5.
            if (c != w) out.add(c)
        }

        // (1) FALLBACK: one char-edit ring, checked against the dictionary.
        val ed1 = editNeighbors(w, alphabet)
        var probes = 0
        for (c in ed1) {
            // probes is shared by both rings: up to 1600 checks here and 4000 in total.
            if (++probes > 1600) break
            if (c == w || !check(c)) continue
            out.add(c)
            // Ring 1 stops at limit * 2 hits, which is 10 for limit 5.
            if (out.size >= limit * 2) break
        }

        // (2) SECOND char-edit ring (only if ring 1 too sparse). Generated lazily inside the
        // loop so the giant 2-edit set never materialises.
        if (deep && out.size < limit) {
            for (c1 in ed1) {
                // Ring 2 uses only deletions and transpositions of each ring-1 word, which keeps
                // its size near the word length.
                val ed2 = editSmall(c1)
                for (c2 in ed2) {
                    if (++probes > 4000) break
                    if (c2 != w && check(c2)) out.add(c2)
                }
                // The inner break leaves only the inner loop, so the budget is tested again here.
                if (out.size >= limit || probes > 4000) break
            }
        }

        // (3) COMPLETE fallback for short mis-typings, plus root-trim for longer ones.
        if (out.size < limit && w.length >= 2) out.addAll(complete(w, limit))
        // This runs only when nothing was found: "kitx" is completed as "kit".
        if (out.isEmpty() && w.length >= 3) out.addAll(complete(w.dropLast(1), limit))

        return out.asSequence().distinct()
            .sortedWith(compareBy<String> { levenshtein(it, w) }.thenBy { kotlin.math.abs(it.length - w.length) }.thenBy { it.length })
            .take(limit)
            .toList()
    }

    /**
     * Формы, которые порождают суффиксы ([suffixByFlag]) стемов с тем же началом, что и [word].
     * Берутся только формы не дальше 3 правок от [word] и с разницей длины не больше 4.
     * Просматривается не больше 220 стемов и собирается не больше [limit] форм.
     */
    private fun generateNearbyForms(word: String, limit: Int): List<String> {
        // A word of 6 or more letters uses its first 3 as key, 4 to 5 letters use 2, and shorter
        // words use 1. "keyboard" uses "key".
        val key = when { word.length >= 6 -> word.take(3); word.length >= 4 -> word.take(2); else -> word.take(1) }
        val maxStems = 220
        val out = LinkedHashSet<String>()
        var walked = 0
        var i = lowerBound(sortedLower, key)
        while (i < sortedLower.size) {
            if (walked >= maxStems || out.size >= limit) break
            val stem = sortedLower[i]
            if (!stem.startsWith(key)) break
            walked++
            // sortedLower holds lower-cased keys, so a stem stored capitalised is found that way.
            val stemFlagsSet = stems[stem] ?: stems[stem.replaceFirstChar { it.titlecase(Locale.ROOT) }] ?: emptyList()
            for (stemFlags in stemFlagsSet) {
                // distinct applies a rule at most once per flag set even if several flags lead to
                // it.
                val candidateRules = stemFlags.asSequence().flatMap { f -> (suffixByFlag[f] ?: emptyList()).asSequence() }.distinct()
                for (rule in candidateRules) {
                    if (!rule.matches(stem)) continue
                    val form = rule.applyToStem(stem) ?: continue
                    // Relevance gate: within 3 edits of [word] and a similar length band.
                    if (kotlin.math.abs(form.length - word.length) > 4) continue
                    if (levenshtein(form, word) > 3) continue
                    out.add(form)
                    if (out.size >= limit) break
                }
                if (out.size >= limit) break
            }
            i++
        }
        return out.toList()
    }

    /** Расстояние Левенштейна; хранятся только две строки таблицы. */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in a.indices) {
            curr[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                curr[j + 1] = minOf(curr[j] + 1, prev[j + 1] + 1, prev[j] + cost)
            }
            // After the swap prev holds the latest row, so the result is prev[b.length].
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[b.length]
    }

    /** Соседи на расстоянии одной правки: удаление, перестановка, вставка, замена. */
    private fun editNeighbors(word: String, alphabet: List<String>): Set<String> {
        val out = LinkedHashSet<String>()
        val n = word.length
        // There are n deletions, n-1 transpositions, (n+1)*|alphabet| insertions and
        // n*(|alphabet|-1) substitutions. For n=5 and 40 letters that is 5+4+240+195 = 444 before
        // dedup.
        for (i in 0 until n) out.add(word.removeRange(i, i + 1))       // deletion
        for (i in 0 until n - 1) {                                     // transposition
            out.add(word.substring(0, i) + word[i + 1] + word[i] + word.substring(i + 2))
        }
        for (i in 0..n) for (ch in alphabet) {                         // insertion
            out.add(word.substring(0, i) + ch + word.substring(i))
        }
        for (i in 0 until n) {                                         // substitution
            val orig = word[i].toString()
            for (ch in alphabet) if (ch != orig) out.add(word.substring(0, i) + ch + word.substring(i + 1))
        }
        return out
    }

    /** Малый набор правок: удаление и перестановка соседних букв. */
    private fun editSmall(word: String): Set<String> {
        val out = LinkedHashSet<String>()
        val n = word.length
        for (i in 0 until n) out.add(word.removeRange(i, i + 1))
        for (i in 0 until n - 1) {
            out.add(word.substring(0, i) + word[i + 1] + word[i] + word.substring(i + 2))
        }
        return out
    }

    // ─────────────────────────── Загрузчик фабрика ───────────────────────────

    companion object {

        private val WS = Regex("\\s+")
        private val PLUS_EQ = Regex("[+=]")
        private val NUMBER = Regex("^\\d+(\\.\\d+)?$")
        private val DIC_COUNT = Regex("^\\d+(\\s+|$)")
        private val DIC_TAG = Regex("[ \\t]\\w{2}:")
        private val DIC_SLASH = Regex("(?<!\\\\)/")

        /** Строит чекер из текста `.aff` и `.dic` (без Android-ассетов). */
        fun loadFromText(affText: String, dicText: String): MariSpellChecker {
            val s = MariSpellChecker()
            // The .aff must be read before the .dic, because readDic parses flags in the FLAG
            // format set by readAff.
            s.readAff(BufferedReader(InputStreamReader(
                ByteArrayInputStream(affText.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))
            s.readDic(BufferedReader(InputStreamReader(
                ByteArrayInputStream(dicText.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))
            s.finishLoad()
            return s
        }

        /** Строит чекер из ассетов [affAsset] и [dicAsset]. */
        fun load(context: Context, affAsset: String, dicAsset: String): MariSpellChecker {
            val s = MariSpellChecker()
            // The .aff goes first, for the same reason as in loadFromText.
            context.assets.open(affAsset).bufferedReader().use { s.readAff(it) }
            context.assets.open(dicAsset).bufferedReader().use { s.readDic(it) }
            s.finishLoad()
            return s
        }

        // Пути к словарям в assets.
        const val HILL_DIC = "dicts/mk_hill_words.dic"; const val HILL_AFF = "dicts/mk_hill_rules.aff"
        const val ENGLISH_DIC = "dicts/mk_english_words.dic"; const val ENGLISH_AFF = "dicts/mk_english_rules.aff"
        const val MEADOW_DIC = "dicts/mk_meadow_words.dic"; const val MEADOW_AFF = "dicts/mk_meadow_rules.aff"
        const val RUSSIAN_DIC = "dicts/mk_russian_words.dic"; const val RUSSIAN_AFF = "dicts/mk_russian_rules.aff"
        const val RUSSIAN_BORROWED_DIC = "dicts/mk_borrowed_russian.dic"
    }
}
