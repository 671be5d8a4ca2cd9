/*
 * Writes personal dictionary entries as tab-separated text under a header line and reads such text
 * back as user-added entries. export writes word, dialect and translation on each line and
 * replaces tabs, and newlines in translations, with spaces. parse skips blank lines and lines
 * starting with '#', so the header is ignored on reimport.
 */
package com.dralalin.keyboard.premium

import com.dralalin.keyboard.data.MariWordEntity
import java.util.Locale

/**
 * Формат экспорта: текстовый список, одна запись на строке, поля табом.
 */
object PersonalDictionaryIO {
    const val HEADER = "# Марий клавиатур — личный словарь"

    fun export(words: List<MariWordEntity>): String = buildString {
        append(HEADER).append('\n')
        words.forEach { w ->
            append(w.word.replace('\t', ' ')).append('\t')
            append(w.dialect).append('\t')
            append(w.translation.replace('\t', ' ').replace('\n', ' '))
            append('\n')
        }
    }

    /** Парсит; битые строки пропускаются. Дубли normalized+dialect отбрасываются. */
    fun parse(text: String): List<MariWordEntity> = text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapNotNull { line ->
            val parts = line.split('\t')
            val word = parts[0].trim()
            // Words longer than 64 characters are dropped. A missing dialect becomes "custom", a
            // missing translation becomes empty, and every entry gets frequency 50.
            if (word.isEmpty() || word.length > 64) return@mapNotNull null
            MariWordEntity(
                word = word,
                normalizedWord = word.lowercase(Locale.ROOT),
                dialect = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: "custom",
                translation = parts.getOrNull(2)?.trim().orEmpty(),
                frequency = 50,
                isUserAdded = true,
            )
        }
        .distinctBy { "${it.normalizedWord}|${it.dialect}" }
        .toList()
}
