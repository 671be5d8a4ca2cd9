/*
 * Checks the keyboard service's decision helpers against fixed examples: when autocorrection
 * replaces a word, how SafeEdit rewrites text through a real EditText input connection, when the
 * next letter is capitalized, when a banner is shown, and how stored preferences are clamped and
 * gated by premium. Each test only calls the helpers and asserts their results. The tests share
 * nothing but the application context and two always-false predicates.
 */
package com.dralalin.keyboard.service

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralalin.keyboard.spell.AutoCorrectPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the keyboard rests on. */
@RunWith(AndroidJUnit4::class)
class ServiceRulesTest {
    /**
     * Application context from the test runner; it backs the EditText and the SharedPreferences
     * used below.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Known-word check for shouldReplaceTypo and diacriticReplacement under which no word counts
     * as known.
     */
    private val none = { _: String -> false }
    /**
     * Two-argument reject check that rejects no pair, so only the other rules decide.
     */
    private val noReject = { _: String, _: String -> false }

    @Test
    fun autoCorrectPolicyReplacesOnlyLikelyTypos() {
        assertTrue(AutoCorrectPolicy.shouldReplaceTypo("салма", "салам", none, noReject)) // transposition
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("сло", "сла", none, noReject)) // under 4 letters
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("салма", "салам", { true }, noReject)) // known word
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("салма", "салам", none) { _, _ -> true }) // rejected
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("сал4м", "салам", none, noReject)) // digits
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("калам", "салам", none, noReject)) // first letter
        // Read with the next assertion, this shows the allowed distance grows with length: a
        // six-letter word may differ by one edit, while the eight-letter word below is still
        // replaced.
        assertFalse(AutoCorrectPolicy.shouldReplaceTypo("салмаа", "салам", none, noReject)) // distance 2 > 1
        assertTrue(AutoCorrectPolicy.shouldReplaceTypo("кугызаат", "кугызат", none, noReject)) // 8 letters: 2
        // The typed word is itself among the candidates and is skipped, which leaves one diacritic
        // variant to return.
        assertEquals("йӧра", AutoCorrectPolicy.diacriticReplacement("йора", listOf("йӧра", "йора"), none, noReject))
        assertNull(AutoCorrectPolicy.diacriticReplacement("оло", listOf("ӧлӧ", "олӧ"), none, noReject)) // ambiguous
        assertNull(AutoCorrectPolicy.diacriticReplacement("йора", listOf("йӧра"), { true }, noReject)) // known
        // preserveCase copies the typed word's case pattern onto the replacement: leading capital,
        // all capitals, or all lower case.
        assertEquals("Салам", AutoCorrectPolicy.preserveCase("Салма", "салам"))
        assertEquals("САЛАМ", AutoCorrectPolicy.preserveCase("САЛМА", "салам"))
        assertEquals("салам", AutoCorrectPolicy.preserveCase("салма", "салам"))
    }

    @Test
    fun safeEditReplacesOnlyAConfirmedWord() {
        val edit = EditText(ctx)
        // commitText with a new cursor position of 1 leaves the cursor after the committed text,
        // so each call below appends at the end.
        val ic = edit.onCreateInputConnection(EditorInfo())
        ic.commitText("ягода кол", 1)
        // By default the replaced word gets a trailing space, as the expected text shows.
        assertTrue(SafeEdit.replaceWordBeforeCursor(ic, "кол", "кӧл"))
        assertEquals("ягода кӧл ", edit.text.toString())
        // "b" inside "xab" is no word of its own: nothing is deleted, only the suffix is typed.
        ic.commitText("xab", 1)
        assertFalse(SafeEdit.replaceWordBeforeCursor(ic, "b", "c"))
        assertEquals("ягода кӧл xab ", edit.text.toString())
        // An empty word with an empty suffix deletes nothing and just inserts the new text after
        // the space left by the earlier call.
        assertTrue(SafeEdit.replaceWordBeforeCursor(ic, "", "да", ""))
        assertEquals("ягода кӧл xab да", edit.text.toString())
    }

    @Test
    fun autoCapitalizationFollowsFieldAndSentence() {
        val text = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Empty text before the cursor counts as a sentence start when the field asks for sentence
        // caps.
        assertTrue(AutoCapitalization.shouldCapitalize("", text, false))
        // Sentence-ending punctuation followed by closing quotes and a space still starts a new
        // sentence.
        assertTrue(AutoCapitalization.shouldCapitalize("Салам! «Тау!» ", text, false))
        assertTrue(AutoCapitalization.shouldCapitalize("тау\n", text, false))
        // A period with no space after it does not yet trigger capitalization.
        assertFalse(AutoCapitalization.shouldCapitalize("end.", text, false))
        assertFalse(AutoCapitalization.shouldCapitalize("салам ", text, false))
        // With null text, the third argument decides the result.
        assertTrue(AutoCapitalization.shouldCapitalize(null, text, true))
        assertFalse(AutoCapitalization.shouldCapitalize(null, text, false))
        // A password variation suppresses capitalization even when character caps are requested; a
        // number field never capitalizes.
        val pass = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        assertFalse(AutoCapitalization.shouldCapitalize("", pass, true))
        assertFalse(AutoCapitalization.shouldCapitalize("", InputType.TYPE_CLASS_NUMBER, true))
        // Character caps capitalize even in the middle of a word.
        assertTrue(AutoCapitalization.shouldCapitalize("ab", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, false))
        val words = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // Word caps treat a hyphen as a word boundary.
        assertTrue(AutoCapitalization.shouldCapitalize("well-", words, false))
        assertFalse(AutoCapitalization.shouldCapitalize("well", words, false))
    }

    @Test
    fun adPolicyShowsEveryFifthOpenForFreeUsersOnly() {
        // Only nonzero multiples of five qualify: zero is excluded here, and the negative count
        // below is excluded too.
        assertEquals(listOf(5, 10, 15), (0..15).filter { AdPolicy.shouldShowBanner(it, false, false, true) })
        assertFalse(AdPolicy.shouldShowBanner(5, premium = true, secureField = false, adsEnabled = true))
        assertFalse(AdPolicy.shouldShowBanner(5, premium = false, secureField = true, adsEnabled = true))
        assertFalse(AdPolicy.shouldShowBanner(5, premium = false, secureField = false, adsEnabled = false))
        assertFalse(AdPolicy.shouldShowBanner(-5, premium = false, secureField = false, adsEnabled = true))
    }

    @Test
    fun keyboardBehaviourClampsPrefsAndGatesPremium() {
        val p = ctx.getSharedPreferences("behaviour_test", Context.MODE_PRIVATE)
        // commit() writes synchronously, so fromPrefs sees these values; both 900 and 150 lie
        // above the upper bounds.
        p.edit().putInt("long_press_ms", 900).putInt("vibration_strength", 150).putBoolean("translit_enabled", true).commit()
        val free = KeyboardBehaviour.fromPrefs(p, premium = false)
        // Out-of-range values are clamped, not rejected: the long press is capped at 700 ms and
        // vibration at 100, and translit stays off for free users even when it is stored as
        // enabled.
        assertEquals(700, free.longPressDelayMs)
        assertEquals(100, free.vibrationStrength)
        assertFalse(free.translitEnabled)
        assertFalse(free.phrasesEnabled)
        p.edit().putInt("long_press_ms", 10).putInt("vibration_strength", -3).commit()
        // The stored values now lie under the lower bounds and become 150 ms and 0. Premium turns
        // on translit, and also phrases, although no phrase key is stored.
        val premium = KeyboardBehaviour.fromPrefs(p, premium = true)
        assertEquals(150, premium.longPressDelayMs)
        assertEquals(0, premium.vibrationStrength)
        assertTrue(premium.translitEnabled)
        assertTrue(premium.phrasesEnabled)
    }
}
