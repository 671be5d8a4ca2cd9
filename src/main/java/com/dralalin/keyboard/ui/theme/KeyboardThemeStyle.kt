/*
 * Defines the selectable keyboard color palettes and turns a stored theme identifier back into one
 * of them. Each enum entry fixes the base colors of its palette. Colors an entry omits are derived
 * from the ones it does set. fromId resolves a saved name by checking current entry names first,
 * then the old aliases, and falls back to the default dark palette.
 */
package com.dralalin.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Defaulted parameters are computed from parameters earlier in the list, so an entry that omits
 * them gets derived values. For example, CHODRA sets no hint color, so it gets its key text
 * 0xF2F5F3 at 45% alpha. No entry overrides enterKeyBackground or enterKeyTextColor, so every
 * Enter key uses the entry's accent color with white text.
 */
enum class KeyboardThemeStyle(
    val title: String,
    val description: String,
    val keyboardBackground: Color,
    val keyBackground: Color,
    val keyTextColor: Color,
    val actionKeyBackground: Color,
    val actionKeyTextColor: Color,
    val accentColor: Color,
    val candidateBarBackground: Color,
    val candidateTextColor: Color,
    val isDark: Boolean,
    val hintTextColor: Color = keyTextColor.copy(alpha = 0.45f),
    val enterKeyBackground: Color = accentColor,
    val enterKeyTextColor: Color = Color.White,
    val previewBackground: Color = keyBackground,
    val separatorColor: Color = candidateTextColor.copy(alpha = 0.16f),
) {
    /** Тёмно-серые клавиши на почти чёрном фоне, акцентный Enter */
    SWIFT_DARK(
        title = "Тёмная (по умолчанию)",
        description = "Тёмно-серые клавиши на почти чёрном фоне, акцентный Enter",
        keyboardBackground = Color(0xFF0E0F11),
        keyBackground = Color(0xFF2B2C30),
        keyTextColor = Color(0xFFFFFFFF),
        actionKeyBackground = Color(0xFF1F2023),
        actionKeyTextColor = Color(0xFFE8E8EA),
        accentColor = Color(0xFF2E8BFF),
        candidateBarBackground = Color(0xFF0E0F11),
        candidateTextColor = Color(0xFFF2F2F4),
        isDark = true,
        hintTextColor = Color(0xFF9A9BA1),
        previewBackground = Color(0xFF45464C),
        separatorColor = Color(0xFF3A3B40),
    ),

    /** Светлые клавиши на светло-сером фоне */
    SWIFT_LIGHT(
        title = "Светлая",
        description = "Светлый вариант того же оформления",
        keyboardBackground = Color(0xFFE3E4E8),
        keyBackground = Color(0xFFFFFFFF),
        keyTextColor = Color(0xFF15161A),
        actionKeyBackground = Color(0xFFCDCFD5),
        actionKeyTextColor = Color(0xFF15161A),
        accentColor = Color(0xFF1A73E8),
        candidateBarBackground = Color(0xFFE3E4E8),
        candidateTextColor = Color(0xFF15161A),
        isDark = false,
        hintTextColor = Color(0xFF7A7C83),
        previewBackground = Color(0xFFFFFFFF),
        separatorColor = Color(0xFFC4C6CC),
    ),

    /** Тёмная тема с зелёным акцентом */
    CHODRA(
        title = "Марийская тёмная",
        description = "Тёмная тема с мягким зелёным акцентом",
        keyboardBackground = Color(0xFF202522),
        keyBackground = Color(0xFF303632),
        keyTextColor = Color(0xFFF2F5F3),
        actionKeyBackground = Color(0xFF3A423D),
        actionKeyTextColor = Color(0xFFF2F5F3),
        accentColor = Color(0xFF8CC6A1),
        candidateBarBackground = Color(0xFF292E2B),
        candidateTextColor = Color(0xFFF2F5F3),
        isDark = true,
    ),

    /** Material 3 Dynamic — цвета обоев на Android 12+ */
    MATERIAL_YOU(
        title = "Material You",
        description = "Цвета обоев (Android 12+)",
        keyboardBackground = Color(0xFFE9E7EF),
        keyBackground = Color(0xFFFFFFFF),
        keyTextColor = Color(0xFF1B1B21),
        actionKeyBackground = Color(0xFFDDE1F9),
        actionKeyTextColor = Color(0xFF141B2C),
        accentColor = Color(0xFF4A5C92),
        candidateBarBackground = Color(0xFFE9E7EF),
        candidateTextColor = Color(0xFF1B1B21),
        isDark = false,
    ),

    /** Светлая тема с красным акцентом */
    MARI_ORNAMENT(
        title = "Марийская светлая",
        description = "Светлая тема с сдержанным марийским акцентом",
        keyboardBackground = Color(0xFFEDEDED),
        keyBackground = Color(0xFFFFFFFF),
        keyTextColor = Color(0xFF202020),
        actionKeyBackground = Color(0xFFE1E1E1),
        actionKeyTextColor = Color(0xFF202020),
        accentColor = Color(0xFF9B2C2C),
        candidateBarBackground = Color(0xFFFAFAFA),
        candidateTextColor = Color(0xFF202020),
        isDark = false,
    );

    /**
     * Holds the identifier lookup, which is kept apart from the enum names so that renamed themes
     * can still resolve.
     */
    companion object {
        /** Прежние идентификаторы тем */
        private val legacy = mapOf(
            "MORKO_LIGHT" to SWIFT_LIGHT,
            "TYTYRA_DARK" to SWIFT_DARK,
        )

        /**
         * Matching is exact and case-sensitive: "CHODRA" gives CHODRA, and "TYTYRA_DARK" misses
         * the entries but hits the legacy map, giving SWIFT_DARK. A null, unknown or lowercase id
         * finds nothing in either place and falls through to SWIFT_DARK.
         */
        fun fromId(id: String?): KeyboardThemeStyle =
            entries.find { it.name == id }
                ?: legacy[id]
                ?: SWIFT_DARK
    }
}
