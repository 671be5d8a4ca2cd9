/*
 * Holds fixed word pairs, each pairing a word with a word that may follow it. They are grouped
 * into one list per language, and forLanguage picks a list by a language key.
 */
package com.dralalin.keyboard.data

object NextWordSeed {
    /**
     * A first word may repeat with different followers, as "поро" does three times, so one
     * previous word can yield several candidates.
     */
    val meadow = listOf(
        "поро" to "кече",
        "поро" to "эр",
        "поро" to "кас",
        "куго" to "тау",
        "тау" to "тылат",
        "пайрем" to "дене",
        "шочмо" to "кече",
        "кече" to "дене",
        "марий" to "йылме",
        "кузе" to "илет",
        "мый" to "тыйым",
        "тече" to "кече",
        "эрла" to "эрдене",
    )
    val russian = listOf(
        "добрый" to "день",
        "добрый" to "вечер",
        "доброе" to "утро",
        "спокойной" to "ночи",
        "спасибо" to "большое",
        "как" to "дела",
        "до" to "свидания",
        "всего" to "хорошего",
        "с" to "уважением",
        "потому" to "что",
        "так" to "как",
        "в" to "общем",
        "с" to "днём",
    )
    val english = listOf(
        "thank" to "you",
        "good" to "morning",
        "good" to "night",
        "how" to "are",
        "are" to "you",
        "see" to "you",
        "i" to "am",
        "of" to "course",
    )

    /**
     * The match is exact and case-sensitive: "meadow" and "hill" both return the meadow list, and
     * any other key, such as "English", gets an empty list rather than null.
     */
    fun forLanguage(lang: String): List<Pair<String, String>> {
        return when (lang) {
            "meadow" -> meadow
            "hill" -> meadow
            "russian" -> russian
            "english" -> english
            else -> emptyList()
        }
    }
}
