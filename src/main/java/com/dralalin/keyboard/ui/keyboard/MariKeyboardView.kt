/*
 * Composable root of the on-screen keyboard. It resolves theme colours, holds the keyboard's local
 * UI state (shift, caps lock, open panels, measured key area), looks up the system audio and
 * vibration services, and builds the key rows for the current layout settings. It then places a
 * Surface that is narrowed and side-aligned for one-handed use and hands all of this to
 * KeyboardContent. The state is passed as MutableState holders, so KeyboardContent can change
 * shift or caps, and a change to either rebuilds the rows here. New initialShifted or
 * initialCapsLocked values from the caller override those local flags.
 */
package com.dralalin.keyboard.ui.keyboard

import android.media.AudioManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.data.ClipboardEntry
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.service.KeyboardBehaviour
import com.dralalin.keyboard.ui.settings.SingleHandMode
import com.dralalin.keyboard.ui.theme.KeyboardThemeStyle
import com.dralalin.keyboard.ui.theme.rememberKeyboardColors
import kotlinx.coroutines.flow.StateFlow

/**
 * Most parameters go straight to KeyboardContent. Only the theme, layout settings, one-handed
 * mode, imeMode and the initial shift and caps flags are used in this function itself.
 */
@Composable
fun MariKeyboardView(
    keyboardType: KeyboardType,
    themeStyle: KeyboardThemeStyle,
    suggestions: List<SuggestionItem>,
    spellCheckResult: SpellCheckResult?,
    suggestionsFlow: StateFlow<List<SuggestionItem>>? = null,
    spellCheckFlow: StateFlow<SpellCheckResult>? = null,
    dictionaryLoading: Boolean = false,
    adVisible: Boolean = false,
    imeMode: Boolean = false,
    mariLetterInput: MariLetterInput? = MariLetterInput.LONG_PRESS,
    vibrationEnabled: Boolean = true,
    soundEnabled: Boolean = false,
    onKeyClick: (String) -> Unit,
    onActionClick: (String) -> Unit,
    onSuggestionClick: (String) -> Unit,
    onLanguageSwitch: () -> Unit,
    onSettingsRequested: () -> Unit = {},
    onBackspaceLongClick: () -> Unit = {},
    onBackspaceSwipe: (Float) -> Unit = {},
    onSpaceSwipe: (Float) -> Unit = {},
    initialShifted: Boolean = false,
    initialCapsLocked: Boolean = false,
    keyHeightDp: Int = 50,
    oneHandedMode: Int = SingleHandMode.OFF.value,
    secureMode: Boolean = false,
    clipboardItems: List<ClipboardEntry> = emptyList(),
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit = { _, _ -> },
    onToolbarAction: (String) -> Unit = {},
    onClipboardInsert: (String) -> Unit = {},
    onClipboardPin: (String) -> Unit = {},
    onClipboardDelete: (String) -> Unit = {},
    onGlideCompleted: (List<String>) -> Unit = {},
    onAdImpression: () -> Unit = {},
    behaviour: KeyboardBehaviour = KeyboardBehaviour(),
    backgroundImage: ImageBitmap? = null,
    isPremium: Boolean = false,
    onCursorMove: (Int) -> Unit = {},
    onPhraseInsert: (String) -> Unit = {},
    onAdClose: () -> Unit = {},
    enterAction: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
    modifier: Modifier = Modifier
) {
    val colors = rememberKeyboardColors(themeStyle)

    // Only in debug builds: SideEffect runs after each composition of this root that is applied,
    // so incrementRootCount is called once per applied recomposition.
    if (BuildConfig.DEBUG) {
        SideEffect { incrementRootCount() }
    }

    // These holders are remembered without keys, so they keep their values across recompositions
    // and reset only when the view leaves composition.
    val showPhrases = remember { mutableStateOf(false) }
    // The initial value is read only on first composition. Later changes to the parameter arrive
    // through the LaunchedEffect below.
    val isShifted = remember { mutableStateOf(initialShifted) }
    val isCapsLocked = remember { mutableStateOf(initialCapsLocked) }
    val showClipboard = remember { mutableStateOf(false) }
    val toolsExpanded = remember { mutableStateOf(false) }
    // Starts at IntSize.Zero until a size is stored, so any reader must handle a zero width and
    // height.
    val keyAreaSize = remember { mutableStateOf(IntSize.Zero) }

    // Keep flags in sync
    LaunchedEffect(initialShifted, initialCapsLocked) {
        // The effect restarts only when one of its keys changes. Passing the same values again
        // leaves local shift or caps toggles in place. Because it runs in a coroutine after
        // composition, one frame can still show the old flags.
        isShifted.value = initialShifted
        isCapsLocked.value = initialCapsLocked
    }

    val context = LocalContext.current
    val hostView = LocalView.current

    // Looked up once per composition lifetime, and the result may be null.
    val audioManager = remember {
        context.getSystemService(AudioManager::class.java)
    }
    // On API 31 and above the default vibrator comes from VibratorManager. Older versions use the
    // deprecated Vibrator service. Either lookup can yield null, hence the nullable type.
    val vibrator: Vibrator? = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    }

    // The keys read the state values, so a shift or caps change made inside KeyboardContent
    // recomputes the rows. A null mariLetterInput is laid out as LONG_PRESS, but it is a distinct
    // key, so switching between null and LONG_PRESS rebuilds an identical layout.
    val currentRows = remember(
        keyboardType,
        isShifted.value,
        isCapsLocked.value,
        mariLetterInput,
        behaviour.numberRow
    ) {
        KeyboardLayouts.getLayout(
            keyboardType,
            isShifted.value,
            isCapsLocked.value,
            mariLetterInput ?: MariLetterInput.LONG_PRESS,
            behaviour.numberRow
        )
    }

    // One-handed mode narrows the keyboard; the alignment below anchors it to one side.
    val rootFillFraction = if (oneHandedMode != SingleHandMode.OFF.value) 0.86f else 1.0f
    // The caller's modifier comes first, then the width fraction. For example, LEFT mode gives
    // 0.86 of the available width. Bottom navigation-bar insets are padded only in imeMode, which
    // keeps keys above the system bar.
    val rootModifier = modifier
        .fillMaxWidth(rootFillFraction)
        .testTag("mari_keyboard_root")
        .then(
            if (imeMode) Modifier.windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
            )
            else Modifier
        )

    // Any value other than RIGHT or LEFT centres the keyboard. An unknown value that is not OFF
    // therefore gives a narrowed keyboard in the centre.
    val horizontalAlignment = when (oneHandedMode) {
        SingleHandMode.RIGHT.value -> Alignment.CenterEnd
        SingleHandMode.LEFT.value -> Alignment.CenterStart
        else -> Alignment.Center
    }

    // The outer Box spans the full width, which gives the narrowed Surface room to be aligned to
    // one side.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = horizontalAlignment) {
        Surface(
            modifier = rootModifier,
            shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp),
            color = colors.keyboardBackground
        ) {
            // The outer Box's scope is passed down so content can align against the full-width
            // box, not just the Surface.
            KeyboardContent(
                boxScope = this@Box,
                colors = colors,
                currentRows = currentRows,
                suggestions = suggestions,
                spellCheckResult = spellCheckResult,
                audioManager = audioManager,
                vibrator = vibrator,
                hostView = hostView,
                backgroundImage = backgroundImage,
                behaviour = behaviour,
                isPremium = isPremium,
                adVisible = adVisible,
                secureMode = secureMode,
                vibrationEnabled = vibrationEnabled,
                soundEnabled = soundEnabled,
                showPhrases = showPhrases,
                showClipboard = showClipboard,
                toolsExpanded = toolsExpanded,
                keyAreaSize = keyAreaSize,
                isShifted = isShifted,
                isCapsLocked = isCapsLocked,
                keyHeightDp = keyHeightDp,
                enterAction = enterAction,
                clipboardItems = clipboardItems,
                suggestionsFlow = suggestionsFlow,
                spellCheckFlow = spellCheckFlow,
                dictionaryLoading = dictionaryLoading,
                onKeyClick = onKeyClick,
                onActionClick = onActionClick,
                onSuggestionClick = onSuggestionClick,
                onSettingsRequested = onSettingsRequested,
                onBackspaceLongClick = onBackspaceLongClick,
                onBackspaceSwipe = onBackspaceSwipe,
                onSpaceSwipe = onSpaceSwipe,
                onKeyboardStateChanged = onKeyboardStateChanged,
                onToolbarAction = onToolbarAction,
                onClipboardInsert = onClipboardInsert,
                onClipboardPin = onClipboardPin,
                onClipboardDelete = onClipboardDelete,
                onGlideCompleted = onGlideCompleted,
                onAdImpression = onAdImpression,
                onCursorMove = onCursorMove,
                onPhraseInsert = onPhraseInsert,
                onAdClose = onAdClose
            )
        }
    }
}

private val KEY_RADIUS: Dp = 10.dp
/**
 * Horizontal spacing between keys. It is internal, so other files in this module can use the same
 * gap.
 */
internal val KEY_GAP_H: Dp = 5.dp
/**
 * Vertical spacing between key rows, shared across the module in the same way.
 */
internal val KEY_GAP_V: Dp = 4.dp
