package com.dralalin.keyboard.service

import android.text.InputType

/**
 * The "have we just left a sentence?" rule the shift state hangs on, kept as pure functions.
 */
object AutoCapitalization {

    private val SENTENCE_END = setOf('.', '!', '?', '…')

    /** Closers that may follow the terminator. */
    private val CLOSERS = setOf('"', '\'', ')', '»', '”', '’', ']')

    /**
     * True when shift should come on by itself: the field asks for all caps, a word starts in a
     * cap-words field, or the text ends a sentence. [textBefore] null means "unknown" — fall back
     * to [cursorAtFieldStart].
     */
    fun shouldCapitalize(textBefore: CharSequence?, inputType: Int, cursorAtFieldStart: Boolean): Boolean {
        // Non-text input classes never capitalize.
        if (inputType and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return false
        // These variations stay lowercase even when a cap flag is set, because this check runs
        // before the flags.
        when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_FILTER, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> return false
        }
        if (inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0) return true
        // With unknown text, capitalize only at the field start.
        if (textBefore == null) return cursorAtFieldStart
        val text = textBefore.toString()
        // Empty text before the cursor is a field start.
        if (text.isEmpty()) return true
        if (inputType and InputType.TYPE_TEXT_FLAG_CAP_WORDS != 0) {
            // Cap-words: a word starts after whitespace, an opening bracket, a quote or a hyphen;
            // e.g. "well-" gives true.
            return text.last().isWhitespace() || text.last() in setOf('(', '«', '"', '-')
        }
        return isSentenceStart(text)
    }

    /**
     * True when the text before the cursor leaves the caret at the start of a sentence:
     * blank, a line break, or a terminator followed by any closers and a whitespace run.
     */
    fun isSentenceStart(text: String): Boolean {
        if (text.isEmpty()) return true
        if (text.last() == '\n') return true
        // A terminator with no following space, e.g. "end.", is not yet a sentence start.
        if (!text.last().isWhitespace()) return false
        var i = text.length - 1
        while (i >= 0 && text[i].isWhitespace()) {
            // A line break anywhere in the trailing whitespace starts a sentence, whatever comes
            // before it.
            if (text[i] == '\n') return true
            i--
        }
        if (i < 0) return true            // the field holds only whitespace
        while (i >= 0 && text[i] in CLOSERS) i--
        if (i < 0) return true            // nothing but closers
        // E.g. "Hi!" followed by a space walks back past the space and the quote to '!' and
        // returns true.
        return text[i] in SENTENCE_END
    }
}
