package com.dralalin.keyboard.data

// Decodes a swipe path recorded key by key into ranked suggestions:
// candidates come from the fast index, the spellchecker and Room, and are scored by
// weighted glide distance, literal distance and first/last key penalties.
internal suspend fun MariDictionaryRepository.decodeGlidePath(
    path: List<String>,
    dialect: String,
    limit: Int,
): List<SuggestionItem> {
    val raw = path.joinToString("").lowercase()
        .replace(Regex("[^\u0430-\u044f\u0451\u04a5\u04e7\u04f1\u04d3\u04f9\u04eda-z]"), "")
    // Fewer than two accepted letters after filtering cannot form a glide, so no suggestions.
    if (raw.length < 2) return emptyList()
    val spell = checkerFor(dialect)
    val source = sourceFor(dialect)
    // A linked set drops duplicates across sources and keeps first-seen order, which settles ties
    // left after score and length.
    val candidates = linkedSetOf<String>()
    // Fast index candidates, loading the dialect on demand.
    fastIndex?.let { index ->
        val code = normalizeDialect(dialect)
        if (!index.isLoaded(code)) index.load(code)
        candidates += index.glideCandidates(raw, code, 300)
    }
    // Spellchecker candidates; the raw key sequence is only added when the checker accepts it.
    spell?.let {
        if (it.check(raw)) candidates += raw
        candidates += it.suggest(raw, 8, deep = false)
    }
    // Secondary candidates from Room by first letter and then geometric ranking.
    dao.getSuggestionsForPrefixAndDialects(raw.take(1), listOf(normalizeDialect(dialect)), 120).forEach { candidates += it.word }
    val squeezedRaw = squeezeGlide(raw)
    // Example: a 9-letter path accepts words of 4 to 15 letters. The lower bound never drops below
    // 2.
    val minLen = maxOf(2, raw.length - 5); val maxLen = raw.length + 6
    return candidates.asSequence()
        .filter { it.length in minLen..maxLen }
        .map { word ->
            val lower = word.lowercase()
            val squeezedWord = squeezeGlide(lower)
            val geom = weightedGlideDistance(squeezedRaw, squeezedWord, dialect)
            val editDistance = levenshteinDistance(raw, lower)
            val firstPenalty = if (baseKey(lower.firstOrNull()) == baseKey(raw.firstOrNull())) 0 else 5
            val lastPenalty = if (baseKey(lower.lastOrNull()) == baseKey(raw.lastOrNull())) 0 else 4
            // Lower is better. Geometric distance counts three times, and a wrong first or last
            // key adds 5 or 4. Example: geom 2, edit distance 3, first key differs, so 6+3+5 = 14.
            // Every item gets the dialect's source, whichever lookup found it.
            Triple(word, geom * 3 + editDistance + firstPenalty + lastPenalty, source)
        }
        .sortedWith(compareBy<Triple<String, Int, DictionarySource>>({ it.second })
            .thenBy { it.first.length })
        .take(limit)
        .map { SuggestionItem(it.first, it.third) }
        .toList()
}
