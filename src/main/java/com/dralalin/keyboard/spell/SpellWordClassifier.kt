package com.dralalin.keyboard.spell

/**
 * Word classing shared by the autocorrect stages: routes Latin tokens to the
 * English checker and picks which Cyrillic checkers (meadow/hill/russian) to
 * consult, and in which order.
 */
object SpellWordClassifier {

    private const val MARI_ONLY = "\u04d3\u04e7\u04f1\u04f9\u04a5\u04ed\u04d2\u04e6\u04f0\u04f8\u04a4\u04ec" // Mari-specific letters
    private const val HILL_ONLY = "\u04d3\u04f9\u04d2\u04f8"           // hill-specific letters

    /**
     * Trims surrounding non-word characters (letters, digits and inner hyphens
     * are kept) and returns the word, or null when it is shorter than two chars,
     * contains digits, is an all-caps acronym, or looks like an email/URL.
     */
    fun clean(raw: String): String? {
        var start = 0
        var endIdx = raw.length - 1
        var dropping = false
        // Skips boundary characters from the front until the first letter, digit or hyphen, then
        // trims from the back. For example, "«слово»," gives "слово".
        while (start <= endIdx) {
            val idx = if (dropping) endIdx else start
            val c = raw[idx]
            val isBoundary = !c.isLetterOrDigit() && c != '-'
            if (isBoundary) {
                if (dropping) endIdx-- else start++
            } else if (dropping) {
                break
            } else {
                dropping = true
            }
        }
        // Hyphens survive the scan, so the outer ones are removed here and the inner ones stay.
        val normalized = raw.subSequence(start, endIdx + 1).toString().trim('-')
        if (normalized.length < 2) return null
        if (normalized.any(Char::isDigit)) return null
        // A pure all-caps acronym is left alone.
        if (normalized.length > 1 && normalized.all { it.isUpperCase() || it == '-' }) return null
        // Email/URL-ish tokens are never corrected.
        if ('@' in normalized || '/' in normalized) return null
        return normalized
    }

    /**
     * Dialect checkers to consult for [word], in order: English for words
     * without Cyrillic letters, hill first for hill-only letters, otherwise
     * ordered by [preferHill].
     */
    fun dialectsFor(word: String, preferHill: Boolean): List<String> {
        // Mari letters lie in this range too, so any Mari word counts as Cyrillic. Every other
        // token goes to the English checker only.
        val hasCyrillic = word.any { it.code in 0x0400..0x04FF }
        if (!hasCyrillic) return listOf("english")
        val hasHill = word.any { it in HILL_ONLY }
        val hasMari = word.any { it in MARI_ONLY }
        return when {
            // Words with Mari or hill letters never consult the Russian checker.
            hasHill -> listOf("hill", "meadow")
            hasMari -> if (preferHill) listOf("hill", "meadow") else listOf("meadow", "hill")
            preferHill -> listOf("hill", "meadow", "russian")
            else -> listOf("meadow", "russian")
        }
    }
}
