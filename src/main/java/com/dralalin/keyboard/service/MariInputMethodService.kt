package com.dralalin.keyboard.service

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.SuggestionSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.MainActivity
import com.dralalin.keyboard.TestConfig
import com.dralalin.keyboard.data.ClipboardEntry
import com.dralalin.keyboard.data.ClipboardHistoryStore
import com.dralalin.keyboard.data.MariDatabase
import com.dralalin.keyboard.data.MariDictionaryRepository
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.data.UserLanguageModel
import com.dralalin.keyboard.premium.MariTransliterator
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.TypingStats
import com.dralalin.keyboard.spell.AutoCorrectPolicy
import com.dralalin.keyboard.ui.keyboard.KeyboardType
import com.dralalin.keyboard.ui.keyboard.MariKeyboardView
import com.dralalin.keyboard.ui.keyboard.MariLetterInput
import com.dralalin.keyboard.ui.settings.KEY_HEIGHT
import com.dralalin.keyboard.ui.settings.KEY_SINGLE_HAND
import com.dralalin.keyboard.ui.settings.SingleHandMode
import com.dralalin.keyboard.ui.settings.keyboardBackgroundFile
import com.dralalin.keyboard.ui.theme.KeyboardThemeStyle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The keyboard: shows MariKeyboardView in a ComposeView inside [KeyboardHostLayout] and turns its
 * callbacks into edits of the field's InputConnection. The word being typed is the composing text.
 */
class MariInputMethodService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    enum class DiacriticCorrectionMode { OFF, AUTO }

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    lateinit var repository: MariDictionaryRepository
    lateinit var languageModel: UserLanguageModel
    private lateinit var stats: TypingStats
    private lateinit var clipboardStore: ClipboardHistoryStore
    private val transliterator = MariTransliterator()
    private val prefs by lazy { getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE) }

    val currentWordBuffer = StringBuilder()
    /** The Latin keys behind a transliterated word. */
    private val translitRaw = StringBuilder()
    var suggestionSequence = 0L
    var previousCommittedWord: String? = null
    private var wordBeforePrevious: String? = null
    /** Cleared by refreshSuggestions when a spell result arrives; chooseAutoReplacement works the target out on space. */
    var precomputedReplacement: String? = null
    /** The last autocorrection (typed, replacement), undone by the next backspace. */
    private var lastCorrection: Pair<String, String>? = null
    private val rejectedCorrections = HashSet<String>()
    var keyboardHost: KeyboardHostLayout? = null

    val suggestionsState = MutableStateFlow<List<SuggestionItem>>(emptyList())
    val spellCheckState = MutableStateFlow(SpellCheckResult("", true, emptyList()))
    val currentKeyboardType = mutableStateOf(KeyboardType.MEADOW_MARI)
    val secureInputState = mutableStateOf(false)
    private var letterType = KeyboardType.MEADOW_MARI
    private val themeStyle = mutableStateOf(KeyboardThemeStyle.SWIFT_DARK)
    private val behaviour = mutableStateOf(KeyboardBehaviour())
    private val isPremium = mutableStateOf(false)
    private val keyHeight = mutableStateOf(50)
    private val oneHanded = mutableStateOf(SingleHandMode.OFF.value)
    private val letterInput = mutableStateOf(MariLetterInput.LONG_PRESS)
    private val background = mutableStateOf<ImageBitmap?>(null)
    private var backgroundStamp = Long.MIN_VALUE
    private val shifted = mutableStateOf(false)
    private val capsLocked = mutableStateOf(false)
    private val enterAction = mutableStateOf(EditorInfo.IME_ACTION_UNSPECIFIED)
    private val adVisible = mutableStateOf(false)
    private val clipboardItems = mutableStateOf(emptyList<ClipboardEntry>())

    private val clipboardManager get() = getSystemService(ClipboardManager::class.java)
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        if (!secureInputState.value) {
            clipboardManager?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
                ?.let { clipboardStore.add(it); reloadClipboard() }
        }
    }

    /** Debug builds: the app's own broadcast [ACTION_TYPE_TIMED] (extras text, delay_ms) runs a timed typing script. */
    private val perfReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val text = intent.getStringExtra("text") ?: return
            lifecycleScope.launch { typeTimed(text, intent.getLongExtra("delay_ms", 60L)) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        current = this
        repository = MariDictionaryRepository(MariDatabase.getInstance(applicationContext).mariWordDao(), applicationContext)
        languageModel = UserLanguageModel.get(this)
        clipboardStore = ClipboardHistoryStore(this)
        clipboardManager?.addPrimaryClipChangedListener(clipListener)
        if (BuildConfig.DEBUG) {
            ContextCompat.registerReceiver(this, perfReceiver, IntentFilter(ACTION_TYPE_TIMED), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        lifecycleScope.launch { repository.loadingDialects.collect(LoadingSetCollector(this@MariInputMethodService)) }
        refreshKeyboardView()
    }

    override fun onDestroy() {
        clipboardManager?.removePrimaryClipChangedListener(clipListener)
        if (BuildConfig.DEBUG) unregisterReceiver(perfReceiver)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewModelStore.clear()
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val compose = ComposeView(this).apply { setContent { KeyboardUi() } }
        val host = KeyboardHostLayout(this).apply { addView(compose) }
        // Compose outside an activity finds its owners on the view tree.
        listOfNotNull(host, window?.window?.decorView).forEach {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeViewModelStoreOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        keyboardHost = host
        return host
    }

    @Composable
    private fun KeyboardUi() {
        val loading = repository.loadingDialects.collectAsState().value
        MariKeyboardView(
            keyboardType = currentKeyboardType.value,
            themeStyle = themeStyle.value,
            suggestions = emptyList(),
            spellCheckResult = null,
            suggestionsFlow = suggestionsState,
            spellCheckFlow = spellCheckState,
            dictionaryLoading = dialectOf(letterType) in loading,
            adVisible = adVisible.value,
            imeMode = true,
            mariLetterInput = letterInput.value,
            onKeyClick = ::handleKeyClick,
            onActionClick = ::handleActionClick,
            onSuggestionClick = ::commitSuggestion,
            onLanguageSwitch = { switchLanguage(1) },
            onSettingsRequested = ::openSettings,
            onBackspaceLongClick = ::deleteBackward,
            onBackspaceSwipe = { if (it < 0) deleteWordBeforeCursor() },
            onSpaceSwipe = { switchLanguage(if (it > 0) 1 else -1) },
            initialShifted = shifted.value,
            initialCapsLocked = capsLocked.value,
            keyHeightDp = keyHeight.value,
            oneHandedMode = oneHanded.value,
            secureMode = secureInputState.value,
            clipboardItems = clipboardItems.value,
            onKeyboardStateChanged = { s, c -> shifted.value = s; capsLocked.value = c },
            onToolbarAction = ::handleToolbarAction,
            onClipboardInsert = { finishWord(); currentInputConnection?.commitText(it, 1) },
            onClipboardPin = { clipboardStore.togglePin(it); reloadClipboard() },
            onClipboardDelete = { clipboardStore.remove(it); reloadClipboard() },
            onGlideCompleted = ::handleGlide,
            behaviour = behaviour.value,
            backgroundImage = background.value,
            isPremium = isPremium.value,
            onCursorMove = ::moveCursor,
            onPhraseInsert = { if (behaviour.value.phrasesEnabled) { finishWord(); currentInputConnection?.commitText(it, 1) } },
            onAdClose = { adVisible.value = false },
            enterAction = enterAction.value,
        )
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        resetWord()
        lastCorrection = null
        previousCommittedWord = null
        wordBeforePrevious = null
        suggestionsState.value = emptyList()
        val variation = attribute.inputType and InputType.TYPE_MASK_VARIATION
        secureInputState.value = (attribute.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            variation in SECURE_VARIATIONS) || attribute.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
        enterAction.value = if (attribute.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) EditorInfo.IME_ACTION_NONE
            else attribute.imeOptions and EditorInfo.IME_MASK_ACTION
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        refreshKeyboardView()
        if (!restarting) {
            // Read afresh each time the keyboard opens, so it counts on from what the settings stored or reset.
            stats = TypingStats(this)
            val opens = prefs.getInt("keyboard_open_count", 0) + 1
            prefs.edit().putInt("keyboard_open_count", opens).apply()
            adVisible.value = AdPolicy.shouldShowBanner(opens, isPremium.value, secureInputState.value, TestConfig.ADS_ENABLED)
        }
        reloadClipboard()
        repository.ensureDialectLoaded(dialectOf(letterType))
        updateShift()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        finishWord()
        languageModel.flush()
        stats.flush()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // The caret left the composing word (a tap elsewhere): keep the word as it stands.
        if (currentWordBuffer.isNotEmpty() && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            currentInputConnection?.finishComposingText()
            resetWord()
        }
    }

    /** Re-reads the prefs the settings write; the settings call it on the running instance. */
    fun refreshKeyboardView() {
        isPremium.value = PremiumManager.isPremiumCached(this)
        behaviour.value = KeyboardBehaviour.fromPrefs(prefs, isPremium.value)
        themeStyle.value = KeyboardThemeStyle.fromId(prefs.getString("keyboard_theme", null))
        keyHeight.value = prefs.getInt(KEY_HEIGHT, 50)
            .coerceIn(KeyboardBehaviour.MIN_KEY_HEIGHT, KeyboardBehaviour.MAX_KEY_HEIGHT)
        oneHanded.value = prefs.getInt(KEY_SINGLE_HAND, SingleHandMode.OFF.value)
        letterInput.value = MariLetterInput.entries.find { it.name == prefs.getString("mari_letter_input", null) }
            ?: MariLetterInput.LONG_PRESS
        // The picture is decoded again only when the settings change it (they bump keyboard_bg_stamp).
        val stamp = if (behaviour.value.backgroundEnabled) prefs.getLong("keyboard_bg_stamp", 0L) else -1L
        if (stamp != backgroundStamp) {
            backgroundStamp = stamp
            val bg = keyboardBackgroundFile(this)
            background.value = if (stamp >= 0 && bg.isFile) BitmapFactory.decodeFile(bg.path)?.asImageBitmap() else null
        }
        transliterator.setUserRules(prefs.getString("translit_rules", "").orEmpty())
    }

    fun handleKeyClick(text: String) {
        val ic = currentInputConnection ?: return
        lastCorrection = null
        val translit = behaviour.value.translitEnabled && currentKeyboardType.value == KeyboardType.ENGLISH &&
            text.length == 1 && MariTransliterator.isTranslitChar(text[0])
        if (translit || text.all { it.isLetter() } || (currentWordBuffer.isNotEmpty() && text in WORD_JOINERS)) {
            if (translit) {
                translitRaw.append(text)
                currentWordBuffer.setLength(0)
                currentWordBuffer.append(transliterator.convert(translitRaw.toString()))
            } else {
                currentWordBuffer.append(text)
            }
            ic.setComposingText(currentWordBuffer, 1)
            updateSuggestionsAndSpellCheck()
        } else {
            finishWord()
            ic.commitText(text, 1)
        }
    }

    fun handleActionClick(action: String) {
        val ic = currentInputConnection ?: return
        when (action) {
            "space" -> {
                val word = currentWordBuffer.toString()
                val fix = if (word.isEmpty() || secureInputState.value) null else autoReplacementOrNull(word)
                ic.finishComposingText()
                if (fix == null) {
                    ic.commitText(" ", 1)
                    if (word.isNotEmpty()) wordDone(word)
                } else if (SafeEdit.replaceWordBeforeCursor(ic, word, fix)) {
                    stats.onAutoCorrection(word, fix)
                    wordDone(fix)
                    lastCorrection = word to fix
                    return updateShift()
                } else {
                    wordDone(word)
                }
            }
            "backspace" -> {
                val undo = lastCorrection
                if (undo != null && SafeEdit.replaceWordBeforeCursor(ic, undo.second + " ", undo.first)) {
                    stats.onUndo()
                    rejectedCorrections += undo.first.lowercase() + "→" + undo.second.lowercase()
                } else {
                    deleteBackward()
                }
            }
            "enter" -> {
                finishWord()
                val imeAction = enterAction.value
                if (imeAction > EditorInfo.IME_ACTION_NONE) ic.performEditorAction(imeAction) else ic.commitText("\n", 1)
            }
            "lang" -> switchLanguage(1)
            "sym" -> currentKeyboardType.value =
                if (currentKeyboardType.value == KeyboardType.SYMBOLS || currentKeyboardType.value == KeyboardType.EMOJI) letterType
                else KeyboardType.SYMBOLS
            "emoji" -> toggleEmoji()
            else -> return
        }
        lastCorrection = null
        updateShift()
    }

    private fun handleToolbarAction(action: String) {
        when (action) {
            "clipboard" -> reloadClipboard()
            "lang" -> switchLanguage(1)
            "emoji" -> toggleEmoji()
            "theme" -> savePref("keyboard_theme", KeyboardThemeStyle.entries.let { it[(themeStyle.value.ordinal + 1) % it.size].name })
            "height" -> savePref(KEY_HEIGHT, if (keyHeight.value >= KeyboardBehaviour.MAX_KEY_HEIGHT) KeyboardBehaviour.MIN_KEY_HEIGHT else keyHeight.value + 5)
            "onehand" -> savePref(KEY_SINGLE_HAND, (oneHanded.value + 1) % SingleHandMode.entries.size)
            "settings", "premium" -> openSettings()
        }
    }

    private fun savePref(key: String, value: Any) {
        prefs.edit().apply { if (value is Int) putInt(key, value) else putString(key, value.toString()) }.apply()
        refreshKeyboardView()
    }

    private fun openSettings() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("open_tab", "settings")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun commitSuggestion(word: String) {
        val ic = currentInputConnection ?: return
        val typed = currentWordBuffer.toString()
        val text = if (typed.isEmpty()) word else AutoCorrectPolicy.preserveCase(typed, word)
        ic.commitText("$text ", 1)
        wordDone(text)
        lastCorrection = null
        updateShift()
    }

    private fun handleGlide(path: List<String>) {
        finishWord()
        val seq = ++suggestionSequence
        lifecycleScope.launch {
            val items = decodeGlideSuggestions(path, detectDialect(path.joinToString(""), currentKeyboardType.value))
            if (seq == suggestionSequence) suggestionsState.value = items
        }
    }

    private fun deleteBackward() {
        val ic = currentInputConnection ?: return
        if (currentWordBuffer.isNotEmpty()) {
            if (translitRaw.isNotEmpty()) {
                translitRaw.setLength(translitRaw.length - 1)
                currentWordBuffer.setLength(0)
                currentWordBuffer.append(transliterator.convert(translitRaw.toString()))
            } else {
                currentWordBuffer.setLength(currentWordBuffer.length - 1)
            }
            ic.setComposingText(currentWordBuffer, 1)
            updateSuggestionsAndSpellCheck()
        } else if (!ic.getSelectedText(0).isNullOrEmpty()) {
            ic.commitText("", 1)
        } else {
            ic.deleteSurroundingTextInCodePoints(1, 0)
        }
    }

    /** Swipe-delete: the composing word, or the word (and spaces) before the caret. */
    private fun deleteWordBeforeCursor() {
        val ic = currentInputConnection ?: return
        lastCorrection = null
        if (currentWordBuffer.isNotEmpty()) {
            ic.setComposingText("", 1)
            resetWord()
            updateSuggestionsAndSpellCheck()
            return
        }
        val before = ic.getTextBeforeCursor(64, 0)?.toString() ?: return
        val trimmed = before.trimEnd()
        val start = trimmed.indexOfLast { !it.isLetterOrDigit() }.let { if (it == trimmed.lastIndex) it else it + 1 }
        ic.deleteSurroundingText(before.length - start.coerceAtLeast(0), 0)
        updateShift()
    }

    private fun moveCursor(steps: Int) {
        val ic = currentInputConnection ?: return
        finishWord()
        val et = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        val pos = (et.startOffset + et.selectionEnd + steps).coerceIn(et.startOffset, et.startOffset + et.text.length)
        ic.setSelection(pos, pos)
        updateShift()
    }

    private fun switchLanguage(step: Int) {
        finishWord()
        val i = LANGUAGES.indexOf(letterType)
        letterType = LANGUAGES[(i + step).mod(LANGUAGES.size)]
        currentKeyboardType.value = letterType
        repository.ensureDialectLoaded(dialectOf(letterType))
    }

    private fun toggleEmoji() {
        finishWord()
        currentKeyboardType.value = if (currentKeyboardType.value == KeyboardType.EMOJI) letterType else KeyboardType.EMOJI
    }

    private fun reloadClipboard() {
        clipboardItems.value = if (secureInputState.value) emptyList() else clipboardStore.load()
    }

    /** Shift comes on by itself at a sentence start, as the field asks (caps lock stays as set). */
    private fun updateShift() {
        if (capsLocked.value) return
        val info = currentInputEditorInfo ?: return
        shifted.value = AutoCapitalization.shouldCapitalize(
            currentInputConnection?.getTextBeforeCursor(64, 0), info.inputType, info.initialSelStart == 0,
        )
    }

    /** Ends the composing word where it stands. */
    private fun finishWord() {
        if (currentWordBuffer.isEmpty()) return
        val word = currentWordBuffer.toString()
        currentInputConnection?.finishComposingText()
        wordDone(word)
    }

    /** A word was committed: learn it, count it and offer the words that usually follow. */
    private fun wordDone(word: String) {
        val lang = detectDialect(word, currentKeyboardType.value)
        resetWord()
        suggestionSequence++
        if (secureInputState.value) return
        languageModel.learn(word, previousCommittedWord, lang, wordBeforePrevious)
        stats.onWord()
        wordBeforePrevious = previousCommittedWord
        previousCommittedWord = word
        suggestionsState.value =
            if (behaviour.value.nextWordPrediction) nextWordsOrEmpty(word, lang, wordBeforePrevious.orEmpty()) else emptyList()
    }

    private fun resetWord() {
        currentWordBuffer.setLength(0)
        translitRaw.setLength(0)
        spellCheckState.value = SpellCheckResult("", true, emptyList())
    }

    fun updateSuggestionsAndSpellCheck() {
        val seq = ++suggestionSequence
        val prefix = currentWordBuffer.toString()
        if (secureInputState.value) return
        if (prefix.isEmpty()) {
            suggestionsState.value = emptyList()
            return
        }
        val primary = detectDialect(prefix, currentKeyboardType.value)
        lifecycleScope.launch { refreshSuggestions(seq, prefix, primary) }
    }

    /** Marks the composing word as misspelled (a SuggestionSpan the editor underlines). */
    fun updateMisspelledMark(word: String, result: SpellCheckResult) {
        if (currentWordBuffer.toString() != word) return
        val text = SpannableString(word)
        if (!result.isCorrect) {
            val span = SuggestionSpan(this, result.suggestions.take(SuggestionSpan.SUGGESTIONS_MAX_SIZE).toTypedArray(), SuggestionSpan.FLAG_MISSPELLED)
            text.setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        currentInputConnection?.setComposingText(text, 1)
    }

    /**
     * The word that space puts in place of [prefix], or null: a single diacritic form on a Mari
     * layout, else a close correction of an unknown word (AutoCorrectPolicy), in the typed case.
     */
    fun chooseAutoReplacement(prefix: String): String? {
        val dialect = detectDialect(prefix, currentKeyboardType.value)
        val spell = spellCheckState.value.takeIf { it.originalWord == prefix }
        val known = { w: String ->
            spell?.isCorrect == true || w in repository.userWordSet || languageModel.isKnown(w, dialect) ||
                repository.fastIndex?.contains(w, dialect) == true
        }
        val rejected = { t: String, r: String -> "$t→$r" in rejectedCorrections }
        val diacritic = if (diacriticCorrectionMode() == DiacriticCorrectionMode.OFF) null else
            AutoCorrectPolicy.diacriticReplacement(prefix, rerankedSuggestions(prefix, dialect, true).map { it.word }, known, rejected)
        val fix = diacritic ?: (spell?.suggestions ?: repository.getFastCorrectionCandidates(prefix.lowercase(), dialect, 4))
            .firstOrNull { AutoCorrectPolicy.shouldReplaceTypo(prefix, it, known, rejected) }
        return fix?.let { AutoCorrectPolicy.preserveCase(prefix, it) }
    }

    fun isMariLayout(): Boolean =
        currentKeyboardType.value == KeyboardType.MEADOW_MARI || currentKeyboardType.value == KeyboardType.HILL_MARI

    fun diacriticCorrectionMode(): DiacriticCorrectionMode =
        if (isMariLayout()) DiacriticCorrectionMode.AUTO else DiacriticCorrectionMode.OFF

    /** The other Mari dialect is searched when the first finds little. */
    fun secondaryFor(primary: String): String? = when (primary) {
        "meadow" -> "hill"
        "hill" -> "meadow"
        else -> null
    }

    /** Latin is English, Hill-only letters are Hill Mari, else the layout's language. */
    fun detectDialect(prefix: String, type: KeyboardType): String = when {
        prefix.any { it in 'a'..'z' || it in 'A'..'Z' } -> "english"
        prefix.any { it in "ӓӹӒӸ" } -> "hill"
        type == KeyboardType.SYMBOLS || type == KeyboardType.EMOJI -> dialectOf(letterType)
        type == KeyboardType.ENGLISH && prefix.isNotEmpty() -> "meadow"
        else -> dialectOf(type)
    }

    fun candidateDialects(prefix: String, primary: String): List<String> = listOfNotNull(primary, secondaryFor(primary))

    private fun dialectOf(type: KeyboardType): String = when (type) {
        KeyboardType.HILL_MARI -> "hill"
        KeyboardType.RUSSIAN -> "russian"
        KeyboardType.ENGLISH -> "english"
        else -> "meadow"
    }

    companion object {
        /** The running keyboard, for the settings to refresh. */
        var current: MariInputMethodService? = null
            private set

        const val ACTION_TYPE_TIMED = "com.dralalin.keyboard.TYPE_TIMED"
        private val LANGUAGES = listOf(KeyboardType.MEADOW_MARI, KeyboardType.HILL_MARI, KeyboardType.RUSSIAN, KeyboardType.ENGLISH)
        private val WORD_JOINERS = setOf("-", "'", "’")
        private val SECURE_VARIATIONS = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        )
    }
}
