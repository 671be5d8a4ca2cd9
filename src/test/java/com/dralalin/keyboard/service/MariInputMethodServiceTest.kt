/*
 * Runs the real MariInputMethodService under Robolectric, with the keyboard typing into a real
 * EditText. start builds the service, places the EditText and the service's input view in one
 * activity layout, and starts input through the hidden doStartInput, so every tap goes through the
 * service's InputConnection. It must run before anything else, because it sets svc, edit and info.
 * Keys are found through Compose semantics by their first text or description, and every tap is
 * followed by waitForIdle. await polls while advancing the main looper, for work that is debounced
 * or runs in the background. Tests change settings in the premium prefs file and call
 * refreshKeyboardView so the view picks them up.
 */
package com.dralalin.keyboard.service

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.text.InputType
import android.text.style.SuggestionSpan
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralalin.keyboard.MainActivity
import com.dralalin.keyboard.data.ClipboardHistoryStore
import com.dralalin.keyboard.data.UserLanguageModel
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumSource
import com.dralalin.keyboard.premium.TypingStats
import com.dralalin.keyboard.ui.keyboard.KeyboardType
import com.dralalin.keyboard.ui.theme.KeyboardThemeStyle
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Starts input on [ic] as Android does: InputMethodService.doStartInput is hidden from apps. */
internal fun MariInputMethodService.startInput(ic: InputConnection, info: EditorInfo) {
    // The final false is the restarting flag, which marks a fresh start of input.
    InputMethodService::class.java
        .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(this, ic, info, false)
}

/** The keyboard through its service as Android starts it, on a real EditText. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class MariInputMethodServiceTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var svc: MariInputMethodService
    private lateinit var edit: EditText
    private lateinit var info: EditorInfo
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE)
    private val text get() = edit.text.toString()

    private fun start(type: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
        rule.runOnUiThread {
            // create() runs the service's onCreate, which must happen before the input view is
            // built.
            svc = Robolectric.buildService(MariInputMethodService::class.java).create().get()
            edit = EditText(rule.activity).apply { inputType = type; this.imeOptions = imeOptions }
            rule.activity.setContentView(LinearLayout(rule.activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(edit)
                // The keyboard view is placed under the field, so both share one window and one
                // semantics tree.
                addView(svc.onCreateInputView())
            })
            edit.requestFocus()
            info = EditorInfo()
            // onCreateInputConnection fills info from the field's inputType and imeOptions before
            // the service sees it.
            svc.startInput(edit.onCreateInputConnection(info), info)
            svc.onStartInputView(info, false)
        }
        rule.waitForIdle()
    }

    private fun premium() = PremiumManager.writeState(prefs, true, System.currentTimeMillis() + 86_400_000L, PremiumSource.KEY)

    /** An enabled clickable node whose first text or description is [label] (a key's hint comes second). */
    private fun clickable(label: String) = SemanticsMatcher("labelled $label") {
        // Only the first text counts, because a key's hint comes as its second text.
        it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == label ||
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() == label
    } and hasClickAction() and isEnabled()

    /** The first such node on screen (hidden rows stay composed with empty bounds). */
    private fun node(label: String): SemanticsNodeInteraction = rule.onAllNodes(clickable(label)).let { all ->
        all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0f }.coerceAtLeast(0)]
    }

    private fun longPress(label: String, popup: String) {
        node(label).performTouchInput { longClick() }
        rule.waitForIdle()
        tap(popup)
    }

    private fun tap(vararg labels: String) = labels.forEach { node(it).performClick(); rule.waitForIdle() }
    /**
     * The space key is labelled with the current layout's name, so a space is typed by tapping
     * SPACE.
     */
    private fun type(s: String) = s.forEach { tap(if (it == ' ') SPACE else it.toString()) }
    private fun exists(label: String) = rule.onAllNodes(hasText(label) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Points are made relative to the keyboard root, because performTouchInput on the root works
     * in the root's own coordinates.
     */
    private fun center(label: String): Offset = node(label).fetchSemanticsNode().boundsInRoot.center -
        rule.onNodeWithTag("mari_keyboard_root").fetchSemanticsNode().boundsInRoot.topLeft

    /** Lets the service's delayed and background work (debounce, dictionary loading) run. */
    private fun await(what: String, cond: () -> Boolean) {
        // Up to 500 rounds of 100 ms looper time (about 50 s of virtual time), each with a short
        // real sleep so background threads can progress.
        repeat(500) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * The suggestion, spelling and autocorrect tests need the meadow dictionary loaded first.
     */
    private fun dictionaryReady() = await("meadow loaded") { svc.repository.isDialectLoaded("meadow") }

    @Test
    fun typesOnEveryLayoutWithShiftLongPressAndEnter() {
        var searched = false
        start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_SEARCH)
        // The listener records whether the editor action was search and returns true to consume
        // it.
        edit.setOnEditorActionListener { _, action, _ -> searched = action == EditorInfo.IME_ACTION_SEARCH; true }
        type("Сал ") // shift is on at the field start, off after one letter
        longPress("о", "ӧ")
        tap("о") // the popup pick leaves the next tap on its key alone
        tap("Сменить язык")
        longPress("а", "ӓ")
        // The second switch brings Latin letters (q). A double Shift locks capitals for W and E,
        // Caps Lock turns them off for r, and 123 and АБВ go to the digits and back.
        tap("Сменить язык", "д", "Сменить язык", "q", "Shift", "Shift", "W", "E", "Caps Lock", "r", "123", "7", "АБВ")
        assertEquals("Сал ӧоӓдqWEr7", text)
        tap("Стереть")
        assertEquals("Сал ӧоӓдqWEr", text)
        // Holding backspace for 1500 ms keeps deleting, so more than one character goes.
        node("Стереть").performTouchInput { down(center); advanceEventTime(1500); up() }
        rule.waitForIdle()
        assertTrue(text, text.length < 8)
        tap("Поиск")
        assertTrue(searched)
        edit.setText("Ола сола кече")
        edit.setSelection(edit.length())
        // The text ends after its last word, so dragging left from backspace removes that word and
        // leaves the trailing space.
        node("Стереть").performTouchInput { down(center); repeat(6) { moveBy(Offset(-10f, 0f)) }; up() } // a real 60 px drag
        rule.waitForIdle()
        assertEquals("Ола сола ", text)
        // The number row and the Mari letter mode are read from prefs, so refreshKeyboardView has
        // to rebuild the keyboard.
        prefs.edit().putBoolean("number_row", true).putString("mari_letter_input", "EXTRA_ROW").commit()
        svc.refreshKeyboardView()
        edit.setText("")
        tap("Сменить язык", "Ӱ", "5") // the extra Mari row and the number row, shifted at the field start
        assertEquals("Ӱ5", text)
    }

    @Test
    fun switchesLanguageBySpaceSwipeAndMovesCursorAlongSpace() {
        start()
        type("Ал ал")
        // Swiping 300 px left along space first moves the cursor to the field start, while cursor
        // moving is enabled by default. The next letter is then capitalized and inserted at the
        // start, giving ДАл ал.
        val space = center(SPACE)
        rule.onNodeWithTag("mari_keyboard_root").performTouchInput { swipe(space, space - Offset(300f, 0f), 400) }
        rule.waitForIdle()
        tap("Д")
        assertEquals("ДАл ал", text)
        prefs.edit().putBoolean("space_swipe_cursor", false).commit()
        svc.refreshKeyboardView()
        rule.waitForIdle()
        // With cursor moving turned off, the same swipe switches the layout instead.
        rule.onNodeWithTag("mari_keyboard_root").performTouchInput { swipe(center(SPACE), center(SPACE) + Offset(200f, 0f), 300) }
        rule.waitForIdle()
        assertEquals(KeyboardType.HILL_MARI, svc.currentKeyboardType.value)
        assertTrue(exists("Кырык мари"))
    }

    @Test
    fun suggestsForAPrefixAndCommitsTheTappedWord() {
        start()
        dictionaryReady()
        type("Сал")
        await("suggestion") { exists("салам") }
        tap("салам")
        // The tapped suggestion takes the capital of the typed prefix and gets a trailing space.
        assertEquals("Салам ", text)
    }

    @Test
    fun predictsTheNextWordLearnedFromTyping() {
        start()
        // The pair of words typed first teaches the next-word model, so after the repeated first
        // word the second is predicted.
        type("Йоча ола йоча ")
        await("next word") { exists("ола") }
        tap("ола")
        assertEquals("Йоча ола йоча ола ", text)
    }

    @Test
    fun marksAMisspelledWord() {
        start()
        dictionaryReady()
        type("Саламщ")
        // The mark is a SuggestionSpan with FLAG_MISSPELLED on the field's text.
        await("misspelled mark") { misspelled() }
        tap("Стереть")
        // Deleting the extra letter leaves a known word, which is checked again and loses its
        // mark.
        await("checked") { svc.spellCheckState.value.originalWord == "Салам" }
        assertFalse(misspelled())
        tap("щ")
        await("misspelled again") { misspelled() }
        val corrections = svc.spellCheckState.value.suggestions
        // Typing punctuation ends the word, so its corrections must leave the strip.
        tap(".") // the finished word's corrections leave the strip
        assertTrue(corrections.toString(), corrections.isNotEmpty() && corrections.none { exists(it) })
    }

    private fun misspelled() = edit.text.getSpans(0, edit.length(), SuggestionSpan::class.java)
        .any { it.flags and SuggestionSpan.FLAG_MISSPELLED != 0 }

    @Test
    fun autocorrectsOnSpaceUndoesByBackspaceAndCounts() {
        start()
        dictionaryReady()
        // Салм becomes Салам on space, keeping the capital, and a backspace right after restores
        // the typed word.
        type("Салм ") // case kept
        assertEquals("Салам ", text)
        tap("Стереть")
        assertEquals("Салм ", text)
        type("салм ") // a rejected pair is not replaced again
        assertEquals("Салм салм ", text)
        // The stats are read after the input view is finished: one correction, one undo and two
        // words typed.
        svc.onFinishInputView(true)
        val stats = TypingStats(app)
        assertEquals(1, stats.autoCorrections)
        assertEquals(1, stats.undoneCorrections)
        assertEquals(2, stats.wordsTyped)
    }

    /** Glides over [word]'s keys, with [steps] moves from each key to the next, 4 ms apart. */
    private fun glide(word: String, steps: Int) {
        val points = word.map { center(it.toString()) }
        rule.onNodeWithTag("mari_keyboard_root").performTouchInput {
            down(points[0])
            // Each segment between key centres is split into steps evenly spaced points, each
            // reached 4 ms after the one before.
            points.zipWithNext { a, b -> (1..steps).forEach { moveTo(a + (b - a) * (it / steps.toFloat()), 4) } }
            up()
        }
    }

    @Test
    fun glidePathGivesCandidates() {
        start()
        dictionaryReady()
        type("Ал ")
        // With one step, the pointer jumps straight from key to key.
        glide("салам", 1)
        await("glide candidates") { svc.suggestionsState.value.any { it.word == "салам" } }
        assertTrue(svc.suggestionsState.value.toString(), svc.suggestionsState.value.any { it.word == "салам" })
        glide("ола", 30) // a finger's path, a move every few pixels
        await("whole glide") { svc.suggestionsState.value.firstOrNull()?.word == "ола" }
    }

    @Test
    fun clipboardPanelInsertsPinsAndDeletes() {
        start()
        svc.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "Поро кече"))
        rule.waitForIdle()
        tap("⋯", "Буфер")
        // The tap hits 20 % of the item's height, on its text rather than on the PIN button below
        // it.
        node("Поро кече").performTouchInput { click(percentOffset(0.5f, 0.2f)) } // on the text, above PIN
        rule.waitForIdle()
        assertEquals("Поро кече", text)
        tap("PIN")
        // single() also checks that the copied text made exactly one history entry.
        assertTrue(ClipboardHistoryStore(app).load().single().pinned)
        tap("DEL")
        assertTrue(ClipboardHistoryStore(app).load().isEmpty())
        assertTrue(exists("Буфер пока пуст"))
    }

    @Test
    fun phrasesLockedForFreeUsersInsertedForPremium() {
        start()
        tap("⋯", "Фразы")
        // For a free user, the phrases panel only shows the locked heading.
        assertTrue(rule.onAllNodes(hasText("🔒 Марийские фразы", substring = true)).fetchSemanticsNodes().isNotEmpty())
        premium()
        svc.refreshKeyboardView()
        rule.waitForIdle()
        tap("Салам!")
        assertEquals("Салам!", text)
    }

    @Test
    fun transliteratesLatinForPremiumOnly() {
        prefs.edit().putBoolean("translit_enabled", true).commit()
        start()
        // Three switches reach the layout with Latin letters; there a free user's input stays
        // untransliterated.
        tap("Сменить язык", "Сменить язык", "Сменить язык")
        type("Sh")
        assertEquals("Sh", text)
        premium()
        svc.refreshKeyboardView()
        // The space key is labelled English here, so this tap types the space in the expected
        // result.
        tap("English")
        type("shoro")
        assertEquals("Sh шоро", text)
    }

    @Test
    fun passwordFieldGetsNoSuggestionsLearningClipboardOrAds() {
        // With four earlier opens, this start is the fifth, which would show the banner in a
        // normal text field.
        prefs.edit().putInt("keyboard_open_count", 4).commit()
        start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val learned = UserLanguageModel.get(app).learnedEntryCount()
        svc.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "secret"))
        type("салм салам ") // no auto-capitals in a password
        // Two seconds of looper time let any debounced learning or clipboard work run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("салм салам ", text)
        assertTrue(svc.suggestionsState.value.isEmpty())
        assertEquals(learned, UserLanguageModel.get(app).learnedEntryCount())
        assertTrue(ClipboardHistoryStore(app).load().isEmpty())
        assertTrue(rule.onAllNodes(clickable("Буфер")).fetchSemanticsNodes().isEmpty())
        assertFalse(exists("×"))
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    fun toolbarActions() {
        start()
        // These taps set the theme, the key height, one-handed mode and the Hill Mari layout, all
        // checked in prefs below.
        tap("⋯", "Тема", "Высота", "Одна рука", "Язык")
        rule.onAllNodes(clickable("Настройки")).fetchSemanticsNodes().forEach { // round buttons, whole one-handed at 360 dp
            assertEquals(it.size.height.toFloat(), it.boundsInRoot.width, 1f)
        }
        assertEquals("SWIFT_LIGHT", prefs.getString("keyboard_theme", null))
        assertEquals(55, prefs.getInt("key_height_dp", 0))
        assertEquals(1, prefs.getInt("one_handed_mode", 0))
        assertTrue(exists("Кырык мари"))
        tap("Эмодзи", "😊")
        assertEquals("😊", text)
        tap("Настройки")
        // The settings button starts MainActivity with open_tab set to settings.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("settings", started.getStringExtra("open_tab"))
    }

    private fun keyTextColor(label: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list, and the text style of that layout holds the key's
        // text colour.
        node(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.color
    }

    @Test
    fun themeAndBackgroundPictureFromPrefs() {
        // An 8×8 JPEG is written as the background picture before the service reads its prefs.
        File(app.filesDir, "keyboard_bg.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        prefs.edit().putBoolean("keyboard_bg_enabled", true).putString("keyboard_theme", "CHODRA").commit()
        start()
        assertEquals(KeyboardThemeStyle.CHODRA.keyTextColor, keyTextColor("С"))
        // The picture is held for the view (it draws it under the keys, with no semantics to read).
        val background = MariInputMethodService::class.java.getDeclaredField("background").apply { isAccessible = true }
        assertNotNull((background.get(svc) as State<*>).value)
        prefs.edit().putBoolean("keyboard_bg_enabled", false).putString("keyboard_theme", "SWIFT_LIGHT").commit()
        // Refreshing through the static current instance, after both prefs are switched off and
        // changed.
        MariInputMethodService.current!!.refreshKeyboardView() // as the settings do
        rule.waitForIdle()
        assertEquals(KeyboardThemeStyle.SWIFT_LIGHT.keyTextColor, keyTextColor("С"))
        assertEquals(null, (background.get(svc) as State<*>).value)
    }

    @Test
    fun bannerOnTheFifthOpenAndItsClose() {
        // With three earlier opens, the first start is the fourth with no banner, and the restart
        // below is the fifth, which shows it. After premium, even a later open shows none.
        prefs.edit().putInt("keyboard_open_count", 3).commit()
        start()
        assertFalse(exists("×"))
        rule.runOnUiThread { svc.onFinishInputView(true); svc.onStartInputView(info, false) }
        rule.waitForIdle()
        tap("×")
        assertFalse(exists("×"))
        premium()
        prefs.edit().putInt("keyboard_open_count", 9).commit()
        rule.runOnUiThread { svc.onFinishInputView(true); svc.onStartInputView(info, false) }
        rule.waitForIdle()
        assertFalse(exists("×"))
    }

    @Test
    fun typeTimedLogsTimingsAndRelayouts() {
        ShadowLog.clear()
        start()
        // In the text, < acts as a backspace, so ал<а leaves аа while four characters are reported
        // as typed.
        svc.sendBroadcast(
            Intent(MariInputMethodService.ACTION_TYPE_TIMED).setPackage(app.packageName)
                .putExtra("text", "ал<а").putExtra("delay_ms", 0L),
        )
        // Waits for at least three lines under the MariPerf tag: the timing lines and the relayout
        // counts.
        await("typed") { ShadowLog.getLogsForTag("MariPerf").size >= 3 }
        val logs = ShadowLog.getLogsForTag("MariPerf").map { it.msg }
        assertEquals("аа", text)
        assertTrue(logs.toString(), logs.any { it.startsWith("chars 4: key-handler us avg=") })
        assertTrue(logs.toString(), logs.any { "windowRelayouts=" in it && "localRelayouts=" in it })
    }

    private companion object {
        /**
         * The space key's label on the starting layout.
         */
        const val SPACE = "Олык мари"
    }
}
