package com.dralalin.keyboard.ui.keyboard

import android.view.inputmethod.EditorInfo
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.BuildConfig
import kotlinx.coroutines.delay

/**
 * One keyboard key: press feedback, long-press popup, backspace auto-repeat and
 * the key's layout.
 */
@Composable
internal fun KeyItem(
    keyModel: KeyModel,
    keyBg: Color, keyFg: Color, popupBg: Color, accent: Color,
    hintColor: Color = keyFg.copy(alpha = 0.45f),
    shadowColor: Color = Color.Black.copy(alpha = 0.30f),
    enterAction: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
    previewBg: Color = popupBg,
    onLongAction: (String) -> Unit = {},
    longPressDelayMs: Int = 300,
    spaceMovesCursor: Boolean = true,
    onCursorMove: (Int) -> Unit = {},
    isShifted: Boolean, isCapsLocked: Boolean, keyHeightDp: Int,
    modifier: Modifier = Modifier,
    onSettingsRequested: () -> Unit = {},
    onBackspaceLongClick: () -> Unit = {},
    onBackspaceSwipe: (charactersToDelete: Float) -> Unit = {},
    onSpaceSwipe: (cursorMoves: Float) -> Unit = {},
    onClick: () -> Unit, onPopupSelect: (String) -> Unit,
) {
    if (BuildConfig.DEBUG) SideEffect { onDebugRecompose() }
    val showPopupState = remember { mutableStateOf(false) }
    var showPopup by showPopupState
    val suppressNextClickState = remember { mutableStateOf(false) }
    var suppressNextClick by suppressNextClickState
    val touchDownState = remember { mutableStateOf(false) }
    val isTouchDown by touchDownState
    val interactionSource = remember { MutableInteractionSource() }

    // Press feedback driven directly by the touch state.
    val pressScale = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector follows every touch change for the key's whole lifetime.
        snapshotFlow { touchDownState.value }.collect(pressFeedbackCollector(pressScale))
    }
    // Press tint: keyFg at 14 % alpha over the key background.
    val pressedBg = remember(keyFg, keyBg) {
        keyFg.copy(alpha = 0.14f).compositeOver(keyBg)
    }

    val iconId = keyModel.iconType

    // State for accumulating swipe delta while space is held.
    val horizontalDragTotal = remember(iconId) { mutableStateOf(0f) }

    // Holding a key that has popup characters opens the popup after longPressDelayMs. Keyed on
    // showPopup too, so closing the popup after the key's release clears the suppression below.
    LaunchedEffect(isTouchDown, showPopup, iconId, keyModel.popupChars) {
        // Backspace is excluded because holding it auto-repeats instead of opening a popup.
        if (isTouchDown && iconId != "backspace" && keyModel.popupChars.isNotEmpty()) {
            delay(longPressDelayMs.toLong())
            // The delegated isTouchDown re-reads the state here, so a release during the wait
            // leaves the popup closed.
            if (isTouchDown) {
                showPopup = true
                // Set together with the popup so the next click can be ignored.
                suppressNextClick = true
            }
        } else if (!isTouchDown && !showPopup) {
            // Released without a popup: the next click is no longer suppressed.
            suppressNextClick = false
        }
    }

    // Continuous-press repeat for backspace.
    // After an initial delay the repeat interval shrinks by 10 ms per step, down to 45 ms.
    LaunchedEffect(isTouchDown, iconId) {
        if (iconId == "backspace" && isTouchDown) {
            // Releasing the key changes isTouchDown, which cancels this effect, so the endless
            // loop stops on lift and never repeats before 380 ms.
            delay(380)
            var delayMs = 125L
            while (true) {
                onBackspaceLongClick()
                delay(delayMs)
                // With a 125 ms start, the gaps run 125, 115, 105 … 55, then stay at 45 ms from
                // the ninth repeat onward.
                delayMs = (delayMs - 10L).coerceAtLeast(45L)
            }
        }
    }

    // The key content is laid out inside a relayout boundary of the key height.
    RelayoutBoundary(keyHeightDp.dp, modifier) {
        KeyItemContent(pressScale, shadowColor, pressedBg, keyBg, iconId, keyModel, interactionSource, onSettingsRequested, onLongAction, onClick, horizontalDragTotal, onBackspaceSwipe, spaceMovesCursor, onCursorMove, onSpaceSwipe, keyHeightDp, previewBg, touchDownState, suppressNextClickState, isCapsLocked, isShifted, accent, keyFg, enterAction, hintColor, showPopupState, popupBg, onPopupSelect)
    }
}
