/*
 * Suggests completions for a prefix across several dialects, merging Room rows with each dialect's
 * spellchecker completions, ranking exact, then prefix, then shorter matches, and memoizing the
 * result in suggestionCache.
 */
package com.dralalin.keyboard.data

suspend fun MariDictionaryRepository.getMultilingualSuggestions(prefix: String, dialects: List<String>, limit: Int): List<SuggestionItem> {
        val clean = prefix.trim().lowercase()
        if (clean.isEmpty()) return emptyList()
        // Distinct runs after normalization, so inputs that normalize to the same code are queried
        // once and share one cache key.
        val normalizedDialects = dialects.map(::normalizeDialect).distinct()
        // Dialect order stays in the key, so the same set in another order is cached separately.
        val cacheKey = normalizedDialects.joinToString(",") + "|$clean|$limit"
        suggestionCache[cacheKey]?.let { return it }
        // Single query for the current prefix across all selected dialects.
        val roomValues = dao.getSuggestionsForPrefixAndDialects(clean, normalizedDialects, limit * 2)
        val combined = ArrayList<SuggestionItem>(limit * 3)
        roomValues.forEach { entity ->
            val source = when {
                entity.isUserAdded -> DictionarySource.USER
                entity.dialect == "hill" -> DictionarySource.HILL
                entity.dialect == "russian" -> DictionarySource.RUSSIAN
                else -> DictionarySource.MEADOW
            }
            combined += SuggestionItem(entity.word, source)
        }
        normalizedDialects.forEach { dialect ->
            val checker = checkerFor(dialect) ?: return@forEach
            val source = sourceFor(dialect)
            checker.complete(clean, limit * 2).forEach { combined += SuggestionItem(it, source) }
        }
        // distinctBy keeps the first occurrence, so a Room row wins over a checker completion of
        // the same word and keeps its source.
        val out = combined
            .distinctBy { it.word.lowercase() }
            .sortedWith(
                compareByDescending<SuggestionItem> { it.word.lowercase() == clean }
                    .thenByDescending { it.word.lowercase().startsWith(clean) }
                    .thenBy { it.word.length }
            )
            .take(limit)
        suggestionCache[cacheKey] = out
        return out
    }
