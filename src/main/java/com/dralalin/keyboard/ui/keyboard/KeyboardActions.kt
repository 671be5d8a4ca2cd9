/*
 * Connects the keyboard's Compose UI to caller-supplied callbacks. It builds the toolbar and
 * candidate bar, hit-tests touch points against key rows, and handles taps on keys, toolbar
 * actions, phrases and popup characters. The caller owns MutableState flags for the clipboard,
 * phrases and tools panels and for shift and caps lock, and these helpers both read and write
 * them. Most tap handlers first call feedback with the vibration and sound settings, then forward
 * the tap to the matching callback.
 */
package com.dralalin.keyboard.ui.keyboard

import android.media.AudioManager
import android.os.Vibrator
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.service.KeyboardBehaviour
import com.dralalin.keyboard.ui.theme.KeyboardColors
import kotlinx.coroutines.flow.StateFlow

// Clipboard and phrases panels are toggled locally; every action except "phrases" is also forwarded.
internal fun handleToolbarAction(
    secureMode: Boolean,
    onToolbarAction: (String) -> Unit,
    showClipboard: androidx.compose.runtime.MutableState<Boolean>,
    showPhrases: androidx.compose.runtime.MutableState<Boolean>,
    action: String
) {
    when (action) {
        "clipboard" -> {
            // In secure mode the clipboard panel stays as it is, but the action is still forwarded
            // so the caller can react.
            if (!secureMode) {
                showClipboard.value = !showClipboard.value
                // Opening or closing the clipboard always hides the phrases panel, so both never
                // show at once.
                showPhrases.value = false
            }
            onToolbarAction(action)
        }
        "phrases" -> {
            // Phrases are handled only here. The caller never hears of this action, and the
            // clipboard panel is closed.
            showPhrases.value = !showPhrases.value
            showClipboard.value = false
        }
        else -> onToolbarAction(action)
    }
}

@Composable
internal fun KeyboardToolbar(
    background: Color,
    foreground: Color,
    accent: Color,
    clipboardActive: Boolean,
    secureMode: Boolean,
    onAction: (String) -> Unit
) {
    // The toolbar has a fixed 38dp height, and its 3dp bottom padding spaces it from the keys
    // below.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .padding(bottom = 3.dp),
        shape = RoundedCornerShape(11.dp),
        color = background
    ) {
        // The button row receives onAction directly, so button presses skip feedback here.
        KeyboardToolbarButtons(
            secureMode = secureMode,
            clipboardActive = clipboardActive,
            accent = accent,
            foreground = foreground,
            onAction = onAction
        )
    }
}

@Composable
internal fun CandidateBarContent(
    suggestions: List<SuggestionItem>,
    spellCheckResult: SpellCheckResult?,
    suggestionsFlow: StateFlow<List<SuggestionItem>>?,
    spellCheckFlow: StateFlow<SpellCheckResult?>?,
    secureMode: Boolean,
    dictionaryLoading: Boolean,
    colors: KeyboardColors,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: android.os.Vibrator?,
    hostView: android.view.View?,
    soundEnabled: Boolean,
    audioManager: android.media.AudioManager?,
    onSuggestionClick: (String) -> Unit,
    onToolbarAction: (String) -> Unit,
    toolsExpanded: androidx.compose.runtime.MutableState<Boolean>,
    showClipboard: androidx.compose.runtime.MutableState<Boolean>
) {
    // Live flows are passed with fallback values, so the bar still has content when a flow is
    // null.
    LiveCandidateBar(
        fallbackSuggestions = suggestions,
        fallbackSpellCheckResult = spellCheckResult,
        suggestionsFlow = suggestionsFlow,
        spellCheckFlow = spellCheckFlow,
        dictionaryLoading = !secureMode && dictionaryLoading,
        candBg = colors.candidateBarBackground,
        chipBg = colors.keyBackground,
        chipText = colors.keyTextColor,
        candidateText = colors.candidateTextColor,
        accent = colors.accentColor,
        secureMode = secureMode,
        toolsExpanded = toolsExpanded.value,
        onToolsToggle = { toolsExpanded.value = !toolsExpanded.value },
        onSuggestionClick = { suggestion ->
            feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
            onSuggestionClick(suggestion)
        },
        separator = colors.separatorColor,
        onQuickAction = { action ->
            feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
            if (action == "clipboard") {
                // A clipboard quick action in secure mode only plays feedback. No panel opens and
                // nothing is forwarded.
                if (!secureMode) {
                    // Unlike the toolbar path, this forces the tools area and clipboard open
                    // rather than toggling them.
                    toolsExpanded.value = true
                    showClipboard.value = true
                    onToolbarAction(action)
                }
            } else {
                onToolbarAction(action)
            }
        }
    )
}

// Returns the text of the character key under (x, y), or null for insets, gaps and action keys.
private fun keyAt(
    currentRows: List<List<KeyModel>>,
    verticalInsetPx: Float,
    horizontalGapPx: Float,
    keyAreaSize: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>,
    x: Float,
    y: Float
): String? {
    val areaSize = keyAreaSize.value
    if (areaSize.width <= 0 || areaSize.height <= 0 || currentRows.isEmpty()) return null
    if (x < 0f || x >= areaSize.width || y < 0f || y >= areaSize.height) return null

    // Rows share the height equally. For example, a 1000x400 area with 4 rows gives rowHeight 100,
    // and y=250 falls in row 2 at yInsideRow 50.
    val rowHeight = areaSize.height / currentRows.size.toFloat()
    // The clamp keeps float rounding at the bottom edge from producing an index past the last row.
    val rowIndex = (y / rowHeight).toInt().coerceIn(0, currentRows.lastIndex)
    val yInsideRow = y - (rowIndex * rowHeight)
    val top = verticalInsetPx
    val bottom = rowHeight - verticalInsetPx
    // The inset trims each row at top and bottom. With an inset of 8, only yInsideRow values from
    // 8 to 92 count as a hit.
    if (yInsideRow < top || yInsideRow > bottom) return null

    val row = currentRows[rowIndex]
    if (row.isEmpty()) return null
    val totalHorizontalGaps = horizontalGapPx * (row.size - 1).coerceAtLeast(0)
    // The result is held at 1 or more, so gaps wider than the area cannot give a zero or negative
    // content width.
    val contentWidth = (areaSize.width - totalHorizontalGaps).coerceAtLeast(1f)
    // A total weight below 1 is raised to 1, so such a row does not fill the full width.
    val totalWeight = row.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(1f)
    // With 10 keys of weight 1 and a 6px gap, the gaps total 54 and the content is 946 wide, so
    // each unit is 94.6px.
    val unit = contentWidth / totalWeight
    var cursor = 0f

    row.forEachIndexed { index, key ->
        val width = unit * key.weight
        val inKey = x >= cursor && x < cursor + width
        if (inKey) {
            // Labels longer than two characters do not count as character keys, even when the key
            // is not an action key.
            val isCharacterKey = !key.isActionKey && key.mainText.length <= 2
            return if (isCharacterKey) key.mainText else null
        }
        cursor += width
        if (index < row.lastIndex) {
            // Continuing that example, key 0 spans 0 to 94.6 and the first gap spans 94.6 to
            // 100.6, so x=100 returns null.
            val inGap = x >= cursor && x < cursor + horizontalGapPx
            if (inGap) return null
            cursor += horizontalGapPx
        }
    }

    return null
}

private fun handleKeyAreaSizeChanged(keyAreaSize: MutableState<IntSize>, size: IntSize) {
    // This stores the measured key area, which keyAt reads for its bounds and row height.
    keyAreaSize.value = size
}

internal fun handlePhraseInsert(
    onPhraseInsert: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View?,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    phrase: String
) {
    // Feedback plays before the phrase is inserted.
    feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
    onPhraseInsert(phrase)
}

internal fun handlePremiumClick(onToolbarAction: (String) -> Unit) {
    // Premium goes through the toolbar callback without any feedback.
    onToolbarAction("premium")
}

internal fun handleActionClick(
    onActionClick: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View?,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    action: String
) {
    feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
    onActionClick(action)
}

internal fun handleKeyClick(
    key: KeyModel,
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit,
    onActionClick: (String) -> Unit,
    onKeyClick: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View?,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    isShifted: MutableState<Boolean>,
    isCapsLocked: MutableState<Boolean>
) {
    feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
    if (key.isActionKey) {
        if (key.iconType == "shift") {
            // Tapping shift while already shifted toggles caps lock.
            if (isShifted.value) {
                isCapsLocked.value = !isCapsLocked.value
            }
            // The shift key cycles through three states. Off becomes shifted. Shifted becomes caps
            // lock, with isShifted staying true. Caps lock turns both flags off.
            isShifted.value = isCapsLocked.value || !isShifted.value
            onKeyboardStateChanged(isShifted.value, isCapsLocked.value)
        } else {
            // The action name is iconType when it is set, and mainText otherwise.
            onActionClick(key.iconType ?: key.mainText)
        }
    } else {
        onKeyClick(key.mainText)
        // A one-shot shift is released after the next character.
        if (isShifted.value && !isCapsLocked.value) {
            isShifted.value = false
            // Both flags are known to be false at this point, so literals are reported instead of
            // reading the state again.
            onKeyboardStateChanged(false, false)
        }
    }
}

internal fun handlePopupCharClick(
    onKeyClick: (String) -> Unit,
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View?,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    isShifted: MutableState<Boolean>,
    isCapsLocked: MutableState<Boolean>,
    popupChar: String
) {
    feedback(vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager)
    onKeyClick(popupChar)
    // A popup character releases a one-shot shift the same way a normal key tap does.
    if (isShifted.value && !isCapsLocked.value) {
        isShifted.value = false
        onKeyboardStateChanged(false, false)
    }
}
