package com.dralalin.keyboard.ui.keyboard

/**
 * One key of a layout: [popups] are its long-press characters, [hint] the small corner label and
 * [iconKey] the action of a modifier key ("shift", "backspace", "sym", "lang", "space", "enter").
 */
data class KeyModel(
    val label: String,
    val popups: List<String> = emptyList(),
    val hint: String? = null,
    val weight: Float = 1f,
    val isModifier: Boolean = false,
    val iconKey: String? = null,
    val longPressAction: String? = null,
) {
    val mainText: String get() = label
    val popupChars: List<String> get() = popups
    val iconType: String? get() = iconKey
    val action: String? get() = iconKey
    val isActionKey: Boolean get() = isModifier

    /** The text a character key types; modifier keys type none. */
    val output: String? get() = if (isModifier) null else label

    /** The first letter of the popup that differs from the label, such as Mari "ҥ" on "н". */
    val accentKey: String? get() = popups.firstOrNull { it != label && it.first().isLetter() }

    val contentDescription: String get() = iconKey ?: label
}
