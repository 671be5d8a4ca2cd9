package com.dralalin.keyboard.service

import android.content.SharedPreferences
import com.dralalin.keyboard.ui.settings.KEY_NUMBER_ROW
import com.dralalin.keyboard.ui.settings.KEY_SHOW_BACKGROUND
import kotlin.ranges.coerceIn

/**
 * The user-tunable feel of the keyboard, read from prefs.
 */
data class KeyboardBehaviour(
    /** The digit row over the layout. */
    val numberRow: Boolean = false,
    /** 0 = off. */
    val vibrationStrength: Int = 0,
    /** How long a hold has to last before the popup opens. */
    val longPressDelayMs: Int = 300,
    /** Dragging along the space bar walks the caret. */
    val spaceSwipeMovesCursor: Boolean = true,
    /** The next-word suggestion row. */
    val nextWordPrediction: Boolean = true,
    /** The decorative keyboard background. */
    val backgroundEnabled: Boolean = false,
    /** Typing Latin transliterates to Cyrillic — premium only. */
    val translitEnabled: Boolean = false,
    /** Premium phrase expansions. */
    val phrasesEnabled: Boolean = false,
) {
    companion object {
        /** Bounds for the key height setting. */
        const val MIN_KEY_HEIGHT = 40
        const val MAX_KEY_HEIGHT = 70

        /**
         * Stored values are clamped rather than rejected, e.g. long_press_ms 900 becomes 700 and
         * vibration 150 becomes 100. Translit needs premium as well as its pref, and phrases
         * ignore prefs entirely, so a stored pref alone never turns either on.
         */
        fun fromPrefs(p: SharedPreferences, premium: Boolean): KeyboardBehaviour =
            KeyboardBehaviour(
                numberRow = p.getBoolean(KEY_NUMBER_ROW, false),
                vibrationStrength = p.getInt("vibration_strength", 0)
                    .coerceIn(0, 100),
                longPressDelayMs = p.getInt("long_press_ms", 300)
                    .coerceIn(150, 700),
                spaceSwipeMovesCursor = p.getBoolean("space_swipe_cursor", true),
                nextWordPrediction = p.getBoolean("next_word_prediction", true),
                backgroundEnabled = p.getBoolean(KEY_SHOW_BACKGROUND, false),
                translitEnabled = premium && p.getBoolean("translit_enabled", false),
                // Phrases come with premium.
                phrasesEnabled = premium,
            )
    }
}
