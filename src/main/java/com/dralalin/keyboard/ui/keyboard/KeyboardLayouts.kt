/*
 * Builds the key grid for each keyboard type as rows of KeyModel, listed from top to bottom.
 * getLayout calls getLayoutInternal, which gives letter layouts a per-language LayoutSpec and row
 * list to getLetterRows; getLetterRows runs each character row through transformRow and adds the
 * modifier keys. Symbol and emoji grids are fixed lists. Shift and caps lock become one upper-case
 * flag. getLayout can then put a digit row on top. The object holds only constant tables, and each
 * call builds new lists.
 */
package com.dralalin.keyboard.ui.keyboard

object KeyboardLayouts {

    fun getLayout(
        type: KeyboardType,
        isShifted: Boolean = false,
        isCapsLocked: Boolean = false,
        mariLetterInput: MariLetterInput = MariLetterInput.LONG_PRESS,
        numberRow: Boolean = false,
    ): List<List<KeyModel>> {
        // The base grid is built in full first, so the number row and hint cleanup apply to
        // whatever rows it returns, including a Mari extra row.
        val base = getLayoutInternal(type, isShifted, isCapsLocked, mariLetterInput)
        // Number row for letter layouts — pinned above main rows.
        val isLetterLayout = type == KeyboardType.MEADOW_MARI ||
            type == KeyboardType.HILL_MARI ||
            type == KeyboardType.RUSSIAN ||
            type == KeyboardType.ENGLISH
        // Symbol and emoji layouts skip this step even when numberRow is true; the symbol grid
        // already starts with digits.
        if (numberRow && isLetterLayout) {
            val numRow = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
                .map { ch -> KeyModel(label = ch) }
            // Remove duplicate number hints from letter rows since number row is pinned.
            val cleaned = base.map { row ->
                row.map { k ->
                    if (k.hint != null && k.hint.all { it.isDigit() }) {
                        k.copy(hint = null)
                    } else k
                }
            }
            // The number row goes above everything, including the Mari extra row that
            // getLetterRows puts first.
            return listOf(numRow) + cleaned
        }
        return base
    }

    private fun getLayoutInternal(
        type: KeyboardType,
        isShifted: Boolean,
        isCapsLocked: Boolean,
        mariLetterInput: MariLetterInput,
    ): List<List<KeyModel>> {
        // Shift and caps lock give the same grid; telling them apart is left to the caller.
        val upper = isShifted || isCapsLocked
        return when (type) {
            KeyboardType.MEADOW_MARI -> getLetterRows(upper, KEYBOARD_MEADOW, mariLetterInput)
            KeyboardType.HILL_MARI -> getLetterRows(upper, KEYBOARD_HILL, mariLetterInput)
            KeyboardType.RUSSIAN -> getLetterRows(upper, KEYBOARD_RUSSIAN, mariLetterInput)
            // Only English uses the QWERTY rows. Its empty popupMap means its keys get only digit
            // popups.
            KeyboardType.ENGLISH -> getLetterRows(upper, KEYBOARD_ENGLISH, mariLetterInput, isEnglish = true)
            KeyboardType.SYMBOLS -> getSymbolsRows()
            KeyboardType.EMOJI -> getEmojiRows()
        }
    }

    // ── Per-language configuration ────────────────────────────────────────────

    private data class LayoutSpec(
        val popupMap: Map<String, List<String>>,
        val spaceLabel: String,
        /** Extra row of Mari-specific characters shown above the standard rows. */
        val extraRowChars: List<String> = emptyList(),
        /**
         * Show the first long-press popup as a small corner hint on each base key
         * instead of the digit hint.
         */
        val mariHints: Boolean = false,
    )

    /**
     * With mariHints set, a key's corner hint is its first Mari variant, not a digit.
     */
    private val KEYBOARD_MEADOW = LayoutSpec(
        popupMap = mapOf(
            "н" to listOf("ҥ", "н"),
            "о" to listOf("ӧ", "о"),
            "у" to listOf("ӱ", "у"),
            "э" to listOf("ӭ", "э"),
            "е" to listOf("ё", "е"),
        ),
        spaceLabel = "Олык мари",
        extraRowChars = listOf("ҥ", "ӧ", "ӱ", "ӭ", "ё"),
        mariHints = true,
    )

    private val KEYBOARD_HILL = LayoutSpec(
        popupMap = mapOf(
            "а" to listOf("ӓ", "а"),
            "ы" to listOf("ӹ", "ы"),
            "о" to listOf("ӧ", "о"),
            "у" to listOf("ӱ", "у"),
            "н" to listOf("ҥ", "н"),
            "е" to listOf("ё", "е"),
        ),
        spaceLabel = "Кырык мари",
        extraRowChars = listOf("ӓ", "ӹ", "ӧ", "ӱ", "ҥ"),
        mariHints = true,
    )

    /**
     * The Russian spec keeps the Mari variants as popups but leaves mariHints false, so its
     * row-one keys show digit hints.
     */
    private val KEYBOARD_RUSSIAN = LayoutSpec(
        popupMap = mapOf(
            "е" to listOf("ё", "е"),
            "н" to listOf("ҥ", "н"),
            "о" to listOf("ӧ", "о"),
            "у" to listOf("ӱ", "у"),
            "э" to listOf("ӭ", "э"),
        ),
        spaceLabel = "Русский",
        extraRowChars = listOf("ё", "ҥ", "ӧ", "ӱ", "ӭ"),
    )

    /**
     * With no extra characters, English never gets an extra row, even in EXTRA_ROW mode.
     */
    private val KEYBOARD_ENGLISH = LayoutSpec(
        popupMap = emptyMap(),
        spaceLabel = "English",
    )

    // ── Cyrillic / Mari base layout (ЙЦУКЕН) ───────────────────────────────

    private val ROW1 = listOf("й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х", "ъ")
    private val ROW2 = listOf("ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э")
    private val ROW3 = listOf("я", "ч", "с", "м", "и", "т", "ь", "б", "ю")

    // ── Latin base layout (QWERTY) ─────────────────────────────────────────

    private val EN_ROW1 = listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p")
    private val EN_ROW2 = listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")
    private val EN_ROW3 = listOf("z", "x", "c", "v", "b", "n", "m")

    /**
     * Makes one KeyModel per character, with its label, its popup list and its corner hint.
     */
    private fun transformRow(
        upper: Boolean,
        spec: LayoutSpec,
        keys: List<String>,
        /** Add auto-number popup on the first ten keys of the row (1..9, 0). */
        firstRowAutoNumbers: Boolean = false,
    ): List<KeyModel> = keys.mapIndexed { idx, key ->
        val label = if (upper) key.uppercase() else key
        // The lookup uses the lower-case key, so the popupMap entries stay lower case and are
        // upper-cased only after this step.
        val basePopups = spec.popupMap[key] ?: emptyList()
        // Drop the base character itself; the label is appended as the last popup.
        val filtered = basePopups.filter { it != key }
        val finalPopups = if (upper) filtered.map { it.uppercase() } else filtered
        // Auto-number popup: digits 1..9, 0 on the first ten keys.
        val autoDigit: String? = when {
            // Index 0 gives "1", index 8 gives "9" and index 9 wraps to "0". The Cyrillic ROW1 has
            // 12 keys, so "х" and "ъ" get no digit; EN_ROW1 has exactly ten.
            firstRowAutoNumbers && idx < 10 -> ((idx + 1) % 10).toString()
            else -> null
        }
        // A key with no variant and no digit gets no popup list at all, rather than a list holding
        // only its own label.
        val finalPopupsWithDigit = if (finalPopups.isEmpty() && autoDigit == null) {
            emptyList()
        } else {
            // Order is variants, then the digit, then the label. For example, lower-case Meadow
            // "н" at index 5 gives ["ҥ", "6", "н"] with hint "ҥ"; the same key in Russian gives
            // the same popups with hint "6".
            finalPopups + listOfNotNull(autoDigit) + label
        }
        // With mariHints on, a key with no Mari variant gets no hint, even on row one. Meadow "й"
        // has popups ["1", "й"] and a null hint.
        KeyModel(
            label = label,
            popups = finalPopupsWithDigit,
            hint = if (spec.mariHints) finalPopups.firstOrNull() else autoDigit,
        )
    }

    private fun getLetterRows(
        upper: Boolean,
        spec: LayoutSpec,
        mariLetterInput: MariLetterInput,
        isEnglish: Boolean = false,
    ): List<List<KeyModel>> {
        // Only the first row gets the automatic digit popups.
        val row1 = transformRow(upper, spec, if (isEnglish) EN_ROW1 else ROW1, firstRowAutoNumbers = true)
        val row2 = transformRow(upper, spec, if (isEnglish) EN_ROW2 else ROW2)
        val row3Chars = transformRow(upper, spec, if (isEnglish) EN_ROW3 else ROW3)

        // Shift and Delete sit on both sides of the third row, and their weights widen them
        // against the letter keys.
        val row3 = buildList {
            add(KeyModel(label = "Shift", weight = 1.38f, isModifier = true, iconKey = "shift"))
            addAll(row3Chars)
            add(KeyModel(label = "Delete", weight = 1.38f, isModifier = true, iconKey = "backspace"))
        }

        // The bottom row is shared by all letter layouts. Only the space label changes per
        // language. A long press on the comma sends the "emoji" action.
        val row4 = listOf(
            KeyModel(label = "123", weight = 1.45f, isModifier = true, iconKey = "sym"),
            KeyModel(label = "🌐", weight = 1f, isModifier = true, iconKey = "lang"),
            KeyModel(
                label = ",",
                weight = 1.05f,
                hint = "☺",
                longPressAction = "emoji",
            ),
            KeyModel(label = spec.spaceLabel, weight = 4.4f, isModifier = true, iconKey = "space"),
            KeyModel(label = ".", popups = listOf("!", "?", ":", ";", "…"), hint = "!?", weight = 1.05f),
            KeyModel(label = "↵", weight = 1.6f, isModifier = true, iconKey = "enter"),
        )

        // transformRow is not given mariLetterInput, so the Mari popups and hints are still built
        // in EXTRA_ROW mode. The extra row only adds plain keys on top, upper-cased along with the
        // rest.
        val extraRow = if (mariLetterInput == MariLetterInput.EXTRA_ROW && spec.extraRowChars.isNotEmpty()) {
            listOf(
                spec.extraRowChars.map { ch ->
                    val lbl = if (upper) ch.uppercase() else ch
                    KeyModel(label = lbl)
                },
            )
        } else {
            emptyList()
        }

        // The extra row, when present, comes first, so the main rows move down by one.
        return extraRow + listOf(row1, row2, row3, row4)
    }

    // ── Symbols ────────────────────────────────────────────────────────────

    private fun getSymbolsRows(): List<List<KeyModel>> {
        // The digits here are plain keys with no popups or hints.
        val row1 = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeyModel(label = it) }
        val row2 = listOf("@", "#", "₽", "$", "%", "&", "-", "+", "(", ")").map { KeyModel(label = it) }
        val row3Chars = listOf("«", "»", "*", "\"", "'", ":", ";", "!", "?").map { KeyModel(label = it) }

        val row3 = buildList {
            // This key has no iconKey, so it is shown by its label text.
            add(KeyModel(label = "=/~", weight = 1.2f, isModifier = true))
            addAll(row3Chars)
            add(KeyModel(label = "Delete", weight = 1.5f, isModifier = true, iconKey = "backspace"))
        }

        val row4 = listOf(
            KeyModel(label = "АБВ", weight = 1.5f, isModifier = true, iconKey = "sym"),
            KeyModel(label = "🌐", weight = 1f, isModifier = true, iconKey = "lang"),
            KeyModel(label = "/", weight = 1f),
            KeyModel(label = "Пробел", weight = 4f, isModifier = true, iconKey = "space"),
            KeyModel(label = ",", weight = 1f),
            KeyModel(label = ".", weight = 1f),
            KeyModel(label = "↵", weight = 1.5f, isModifier = true, iconKey = "enter"),
        )
        // Four rows, with no extra row and no number row.
        return listOf(row1, row2, row3, row4)
    }

    // ── Emoji ──────────────────────────────────────────────────────────────

    private fun getEmojiRows(): List<List<KeyModel>> {
        // Each row holds nine emoji with no popups; some are sequences of more than one code
        // point, such as "❤️".
        val emojis1 = listOf("😊", "😂", "😍", "🙏", "❤️", "👍", "🔥", "🌸", "⭐").map { KeyModel(label = it) }
        val emojis2 = listOf("🌲", "☀️", "❄️", "🎵", "🎉", "🙌", "👋", "🤝", "✨").map { KeyModel(label = it) }
        val emojis3 = listOf("🐻", "🦊", "🦅", "🐟", "🍓", "🏡", "📖", "✍️", "💬").map { KeyModel(label = it) }

        // Delete is added only to the third emoji row, after its nine keys, which makes it one key
        // longer than the two rows above.
        val row3 = buildList {
            addAll(emojis3)
            add(KeyModel(label = "Delete", weight = 1.5f, isModifier = true, iconKey = "backspace"))
        }

        val row4 = listOf(
            KeyModel(label = "АБВ", weight = 1.5f, isModifier = true, iconKey = "sym"),
            KeyModel(label = "🌐", weight = 1f, isModifier = true, iconKey = "lang"),
            KeyModel(label = "Пробел", weight = 4.5f, isModifier = true, iconKey = "space"),
            KeyModel(label = "↵", weight = 1.5f, isModifier = true, iconKey = "enter"),
        )
        // The fourth row has no comma or period keys.
        return listOf(emojis1, emojis2, row3, row4)
    }
}
