/*
 * Converts Latin-letter input into Cyrillic by matching the longest rule key at each position. The
 * rule table starts from user lines of the form lat=cyr, keeps only the DEFAULT_RULES whose keys
 * no user line redefines, and is sorted by key length, longest first. setUserRules rebuilds the
 * whole table. convert walks the input once, takes the first rule whose key begins the lowercased
 * remainder, and carries the case of the first matched input letter onto the output.
 */
package com.dralalin.keyboard.premium

import java.util.Locale

/** Правила хранятся как упорядоченный список по убыванию длины лат-ключа — так длинные
 *  диграфы/биграфы ("shch","ng","o:") матчатся раньше коротких ("sh","o","u").
 *  Пользовательские переопределения перетирают дефолты (в [build]). */
class MariTransliterator(userRules: String = "") {
    private var rules: List<Pair<String, String>> = build(userRules)

    fun setUserRules(text: String) {
        rules = build(text)
    }

    /** Конвертирует непрерывную латинскую строку в кириллицу. */
    fun convert(latin: String): String {
        val out = StringBuilder()
        var i = 0
        loop@ while (i < latin.length) {
            val capitalized = latin[i].isUpperCase()
            // Lowercasing the remainder makes matching case-insensitive, so "Shch" matches the
            // shch rule and gives Щ.
            val lower = latin.substring(i).lowercase(Locale.ROOT)
            val rule = rules.firstOrNull { lower.startsWith(it.first) }
            // A character with no rule, such as a digit or space, is copied unchanged and the walk
            // advances by one.
            if (rule == null) {
                out.append(latin[i])
                i += 1
                continue@loop
            }
            var mapped = rule.second
            // Only the first input character decides the case, so "sH" gives ш and "Sh" gives Ш;
            // an empty mapping just drops the matched key.
            if (capitalized && mapped.isNotEmpty()) {
                mapped = mapped[0].uppercaseChar() + mapped.substring(1)
            }
            out.append(mapped)
            i += rule.first.length
        }
        return out.toString()
    }

    companion object {
        val DEFAULT_RULES: List<Pair<String, String>> = listOf(
            "shch" to "щ",
            "ng" to "ҥ",
            "o:" to "ӧ",
            "u:" to "ӱ",
            "a:" to "ӓ",
            "y:" to "ӹ",
            "e:" to "ӭ",
            "ö" to "ӧ",
            "ü" to "ӱ",
            "ä" to "ӓ",
            "sh" to "ш",
            "ch" to "ч",
            "zh" to "ж",
            "ts" to "ц",
            "kh" to "х",
            "yu" to "ю",
            "ju" to "ю",
            "ya" to "я",
            "ja" to "я",
            "yo" to "ё",
            "jo" to "ё",
            "ye" to "е",
            "a" to "а",
            "b" to "б",
            "v" to "в",
            "g" to "г",
            "d" to "д",
            "e" to "е",
            "z" to "з",
            "i" to "и",
            "j" to "й",
            "k" to "к",
            "l" to "л",
            "m" to "м",
            "n" to "н",
            "o" to "о",
            "p" to "п",
            "r" to "р",
            "s" to "с",
            "t" to "т",
            "u" to "у",
            "f" to "ф",
            "h" to "х",
            "c" to "ц",
            "y" to "ы",
            "w" to "в",
            "x" to "кс",
            "q" to "к",
            "'" to "ь",
        )

        /** `lat=кир` по строкам; пустые и без `=` пропускаются. */
        fun parseUserRules(text: String): List<Pair<String, String>> = buildList {
            text.lines().forEach { line ->
                val eq = line.indexOf('=')
                // eq <= 0 skips lines with no '=' or a leading '=', so a key before '=' is
                // required; the Cyrillic side may be empty.
                if (eq <= 0) return@forEach
                val lat = line.substring(0, eq).trim().lowercase(Locale.ROOT)
                if (lat.isEmpty()) return@forEach
                add(lat to line.substring(eq + 1).trim())
            }
        }

        private fun build(user: String): List<Pair<String, String>> {
            val userRules = parseUserRules(user)
            val override = userRules.map { it.first }.toSet()
            val merged = userRules + DEFAULT_RULES.filter { it.first !in override }
            // The sort is stable, so keys of equal length keep merged order with user rules first;
            // "o:" (length 2) is tried before "o" (length 1).
            return merged.sortedByDescending { it.first.length }
        }

        fun isTranslitChar(ch: Char): Boolean = ch.isLetter() || ch == ':' || ch == '\''
    }
}
