package com.dralalin.keyboard.spell

import kotlin.math.abs

/**
 * Conservative auto-replacement policy for composing text.
 */
object AutoCorrectPolicy {

    /** Maximum Damerau distance for an automatic replacement. */
    fun maxDistanceFor(length: Int): Int = when {
        // Words under four letters are never auto-replaced: the limit is 0, so shouldReplaceTypo
        // returns false.
        length < 4 -> 0
        length < 8 -> 1
        else -> 2
    }

    /**
     * May the committed word [original] be replaced by [correction]?
     * [isKnownWord] tells whether the word is already known to the dictionaries.
     */
    fun shouldReplaceTypo(
        original: String,
        correction: String,
        isKnownWord: (String) -> Boolean,
        isRejected: (String, String) -> Boolean,
    ): Boolean {
        // Both sides are trimmed and lowercased, so the dictionary and rejection lookups always
        // see lowercase forms.
        val t = original.trim().lowercase()
        val r = correction.trim().lowercase()
        if (t.isEmpty() || r.isEmpty() || t == r) return false
        if (t.any { it.isDigit() }) return false
        // Known word stays — auto-action only for likely mistypings.
        if (isKnownWord(t)) return false
        // A pair rejected earlier is never replaced again.
        if (isRejected(t, r)) return false

        val limit = maxDistanceFor(t.length)
        if (limit == 0) return false
        // Cheap early exit, since the edit distance is at least the length difference. For
        // example, a 6-letter word (limit 1) cannot become an 8-letter one.
        if (abs(t.length - r.length) > limit) return false
        // The first letter must match (after folding diacritics).
        if (fold(t.first()) != fold(r.first())) return false
        // Compared unfolded, so a difference only in diacritics still costs one edit.
        return damerauDistance(t, r) <= limit
    }

    /**
     * Conservative missing-diacritic auto-replacement: an unknown word is
     * replaced only when exactly ONE candidate equals it once diacritics are
     * folded (ӓ→а, ӧ→о …), and the pair has not been rejected before.
     */
    fun diacriticReplacement(
        original: String,
        candidates: List<String>,
        isKnownWord: (String) -> Boolean,
        isRejected: (String, String) -> Boolean,
    ): String? {
        val t = original.trim().lowercase()
        // A single letter or an already known word is never replaced.
        if (t.length < 2 || isKnownWord(t)) return null
        val matches = candidates.map { it.lowercase() }.filter {
            it != t && foldWord(it) == foldWord(t)
        }.distinct()
        // Two or more distinct folded matches are ambiguous and replace nothing. Candidates
        // differing only in case were merged by distinct above.
        val only = matches.singleOrNull() ?: return null
        if (isRejected(t, only)) return null
        return only
    }

    /** Replacement in the same capitalization shape as [original] (all caps or capitalized first letter). */
    fun preserveCase(original: String, replacement: String): String {
        if (original.isBlank() || replacement.isBlank()) return replacement
        val letters = original.filter { it.isLetter() }
        // A lone capital, as in "A", counts as capitalized rather than all caps.
        if (letters.length > 1 && letters.all { it.isUpperCase() }) return replacement.uppercase()
        val firstCasedIndex = original.indexOfFirst { it.isLetter() }
        return if (firstCasedIndex >= 0 && original[firstCasedIndex].isUpperCase()) {
            val r = replacement.indexOfFirst { it.isLetter() }
            if (r >= 0) {
                // Leading non-letters are kept, and only the first letter is raised. The rest of
                // the replacement stays as given.
                replacement.substring(0, r) + replacement[r].uppercaseChar() + replacement.substring(r + 1)
            } else {
                replacement
            }
        } else {
            replacement
        }
    }

    /** Folds ё and Mari diacritic letters to their plain Cyrillic base (ӓ→а etc). */
    fun fold(ch: Char): Char = when (ch) {
        '\u0451' -> '\u0435'
        '\u04a5' -> '\u043d'
        '\u04d3' -> '\u0430'
        '\u04e7' -> '\u043e'
        '\u04ed' -> '\u044d'
        '\u04f1' -> '\u0443'
        '\u04f9' -> '\u044b'
        else -> ch
    }

    /** [fold] applied to a whole (lowercased) word, for diacritic matching. */
    fun foldWord(w: String): String = buildString(w.length) { w.forEach { append(fold(it)) } }

    /** Damerau-Levenshtein distance (adjacent transpositions = 1). */
    fun damerauDistance(a: String, b: String): Int {
        val d = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) d[i][0] = i
        for (j in 0..b.length) d[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                var v = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                // An adjacent swap costs one edit, so "ab" to "ba" gives 1 instead of 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    v = minOf(v, d[i - 2][j - 2] + 1)
                }
                d[i][j] = v
            }
        }
        return d[a.length][b.length]
    }
}
