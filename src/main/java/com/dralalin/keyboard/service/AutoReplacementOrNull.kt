package com.dralalin.keyboard.service

// Autocorrect replacement for `prefixSnapshot`; any failure yields no replacement.
fun MariInputMethodService.autoReplacementOrNull(prefixSnapshot: String): String? = try {
        // Catching Throwable means even Errors leave the text unreplaced.
        chooseAutoReplacement(prefixSnapshot)
    } catch (e: Throwable) { null }
