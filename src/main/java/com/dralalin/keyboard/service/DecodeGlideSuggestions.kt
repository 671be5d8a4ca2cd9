package com.dralalin.keyboard.service

import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.data.decodeGlidePath

// Decodes a glide path into at most 8 suggestions for the given dialect.
suspend fun MariInputMethodService.decodeGlideSuggestions(
    path: List<String>,
    dialect: String
): List<SuggestionItem> = repository.decodeGlidePath(path, dialect, 8)
