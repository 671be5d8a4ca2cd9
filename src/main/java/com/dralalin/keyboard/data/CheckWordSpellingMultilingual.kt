/*
 * Decides whether a word is spelled correctly across several dialects, trying cheap lookups first:
 * user words and the DAO, then the fast index, then the cache, and only then per-dialect checkers,
 * whose merged suggestions are ranked by edit distance and cached.
 */
package com.dralalin.keyboard.data

suspend fun MariDictionaryRepository.checkWordSpellingMultilingual(
    rawWord: String,
    dialects: List<String>,
    skipLevenshtein: Boolean
): SpellCheckResult {
    // Keep only Cyrillic (with Mari letters), Latin, apostrophe and hyphen
    val clean = rawWord.trim().lowercase().replace(Regex("[^\u0430-\u044f\u0451\u04a5\u04e7\u04f1\u04d3\u04f9\u04eda-z'-]"), "")
    // Words shorter than two letters after cleaning, including empty ones, are accepted without
    // any lookup.
    if (clean.length < 2) return SpellCheckResult(rawWord, true, emptyList())
    val mergedDialects = dialects.map { normalizeDialect(it) }.distinct()
    val exactInDict = userWordSet.contains(clean) ||
            dao.findWordExactForDialects(clean, mergedDialects) != null
    if (exactInDict) return SpellCheckResult(rawWord, true, emptyList())

    val hasInFastIndex = mergedDialects.any { dialect ->
        fastIndex?.contains(clean, dialect) == true
    }
    if (hasInFastIndex) return SpellCheckResult(rawWord, true, emptyList())
    // The key includes skipLevenshtein because it changes the suggestions, and copy restores the
    // caller's raw spelling.
    val cacheKey = mergedDialects.joinToString(",") + "|$clean|$skipLevenshtein"
    spellCache[cacheKey]?.let { return it.copy(originalWord = rawWord) }

    val checkers = mergedDialects.mapNotNull { dialect ->
        ensureDialectReady(dialect)?.let { dialect to it }
    }
    if (checkers.any { (_, checker) -> checker.isExactStem(clean) }) {
        return SpellCheckResult(rawWord, true, emptyList())
    }
    var isValid = false
    for ((_, checker) in checkers) {
        if (checker.check(clean)) isValid = true
    }
    // A linked set drops duplicates across dialects; the stable sort keeps dialect order among
    // equal distances before the top six are taken.
    val suggestions = checkers
        .flatMap { (_, checker) ->
            checker.suggest(clean, 6, isValid, !skipLevenshtein)
        }
        .toCollection(linkedSetOf())
        .sortedBy { levenshteinDistance(clean, it.lowercase()) }
        .take(6)
    return SpellCheckResult(rawWord, isValid, suggestions).also { spellCache[cacheKey] = it }
}
