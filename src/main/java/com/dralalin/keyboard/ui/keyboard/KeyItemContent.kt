/*
 * Draws one keyboard key in Compose and handles its touches. KeyItemContent stacks three things in
 * one Box: the key body, an optional preview bubble and an optional popup strip. The private
 * helpers are called from its modifiers and lambdas. All of them share state through MutableState
 * objects passed in: touchDownState sets the background colour and the bubble's alpha,
 * suppressNextClickState lets a long action cancel one later click, and showPopupState shows the
 * popup and is cleared when a character is picked or the popup is dismissed.
 * pressFeedbackCollector animates the pressScale that the graphics layer reads.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.flow.FlowCollector

// Press-scale and key-background drawing, the click and long-press handling, the popup
// character strip and a placement modifier.

private val KEY_RADIUS = 0.dp

/**
 * Runs inside a graphicsLayer block, so reading pressScale.value there updates only the layer on
 * each animation frame and does not recompose. The scale is uniform: at 0.92 while pressed, both
 * width and height shrink by 8%.
 */
private fun applyPressScale(
    pressScale: Animatable<Float, AnimationVector1D>,
    graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    val scale = pressScale.value
    graphicsLayer.scaleX = scale
    graphicsLayer.scaleY = scale
}

// Press feedback: the key shrinks while touched and springs back on release.
internal fun pressFeedbackCollector(pressScale: Animatable<Float, AnimationVector1D>): FlowCollector<Boolean> =
    FlowCollector { down -> pressScale.animateTo(if (down) 0.92f else 1f, tween(if (down) 40 else 90)) }

// While not pressed, a shadow is drawn 1dp below the key body.
private fun DrawScope.drawKeyBackground(
    isPressed: MutableState<Boolean>,
    shadowColor: Color,
    pressedBg: Color,
    keyBg: Color
) {
    // KEY_RADIUS is 0.dp, so both rectangles are drawn with square corners.
    val radius = CornerRadius(KEY_RADIUS.toPx())
    // The shadow has the key's full size but is moved down 1dp. The body drawn next covers all of
    // it except a 1dp strip along the bottom. While pressed, the shadow is skipped and the key
    // looks flat.
    if (!isPressed.value) drawRoundRect(shadowColor, topLeft = Offset(0f, 1.dp.toPx()), size = size, cornerRadius = radius)
    // Drawn after the shadow so it sits on top of it.
    drawRoundRect(if (isPressed.value) pressedBg else keyBg, cornerRadius = radius)
}

/**
 * Consumes the suppression flag. If a long action set it, this one click is swallowed and the flag
 * is reset, so only a single click is skipped.
 */
private fun handleKeyClick(
    onClick: () -> Unit,
    suppressNextClick: MutableState<Boolean>
) {
    if (suppressNextClick.value) {
        suppressNextClick.value = false
    } else {
        onClick()
    }
}

/**
 * action is iconId when present, otherwise mainText. Only the longPressAction branch sets the
 * suppression flag. The "lang" branch leaves the flag untouched, and a key with neither does
 * nothing.
 */
private fun handleLongAction(
    action: String,
    onSettingsRequested: () -> Unit,
    keyModel: KeyModel,
    onLongAction: (String) -> Unit,
    suppressNextClick: MutableState<Boolean>
) {
    if (action == "lang") {
        onSettingsRequested()
    } else if (keyModel.longPressAction != null) {
        onLongAction(keyModel.longPressAction)
        // Set after the action runs, so the next handleKeyClick call skips onClick.
        suppressNextClick.value = true
    }
}

private fun applyTouchAlpha(
    isPressed: MutableState<Boolean>,
    showPopup: MutableState<Boolean>,
    graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    // Alpha 0 keeps the bubble laid out but invisible. It shows only while the key is down and no
    // popup is open, so the popup replaces the bubble.
    graphicsLayer.alpha = if (isPressed.value && !showPopup.value) 1f else 0f
}

@Composable
private fun PopupContent(
    popupBg: Color,
    keyModel: KeyModel,
    keyFg: Color,
    onPopupSelect: (String) -> Unit,
    showPopup: MutableState<Boolean>
) {
    // Builds a rounded, elevated strip with one tappable Surface per entry in popupChars, laid out
    // in a single row.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = popupBg,
        shadowElevation = 9.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            keyModel.popupChars.forEach { pop ->
                Surface(
                    onClick = {
                        showPopup.value = false
                        onPopupSelect(pop)
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Transparent
                ) {
                    Text(
                        pop, color = keyFg, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 15.dp, vertical = 11.dp)
                    )
                }
            }
        }
    }
}

private fun dismissPopup(showPopup: MutableState<Boolean>) {
    // Used as the popup's onDismissRequest, so a dismissal only clears the shared flag.
    showPopup.value = false
}

// Always measures the content and keeps its size, but places it only when placed is true.
fun Modifier.placedIf(placed: Boolean): Modifier = layout { m, c ->
    val p = m.measure(c)
    // The reported width and height are always the measured size, so hiding the content does not
    // move its siblings. Content that is not placed is neither drawn nor hit-tested.
    layout(p.width, p.height) { if (placed) p.place(0, 0) }
}

/**
 * The body of KeyItem (KeyItem.kt): press scale and key background, touch tracking,
 * click and long press, the backspace and space drags, the key face with its corner hint, the
 * preview bubble and the long-press popup.
 */
@Composable
internal fun KeyItemContent(
    pressScale: Animatable<Float, AnimationVector1D>,
    shadowColor: Color,
    pressedBg: Color,
    keyBg: Color,
    iconId: String?,
    keyModel: KeyModel,
    interactionSource: MutableInteractionSource,
    onSettingsRequested: () -> Unit,
    onLongAction: (String) -> Unit,
    onClick: () -> Unit,
    horizontalDragTotal: MutableState<Float>,
    onBackspaceSwipe: (Float) -> Unit,
    spaceMovesCursor: Boolean,
    onCursorMove: (Int) -> Unit,
    onSpaceSwipe: (Float) -> Unit,
    keyHeightDp: Int,
    previewBg: Color,
    touchDownState: MutableState<Boolean>,
    suppressNextClickState: MutableState<Boolean>,
    isCapsLocked: Boolean,
    isShifted: Boolean,
    accent: Color,
    keyFg: Color,
    enterAction: Int,
    hintColor: Color,
    showPopupState: MutableState<Boolean>,
    popupBg: Color,
    onPopupSelect: (String) -> Unit,
) {
    // The outer Box fills the key cell. The body, the bubble and the popup are all positioned
    // relative to it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // graphicsLayer comes before drawBehind, so the press scale also shrinks the drawn
        // background. The trailing then(...) adds a swipe detector only for the backspace and
        // space keys. trackTouchDown is keyed on Unit, so its block keeps the touchDownState it
        // captured first.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { applyPressScale(pressScale, this) }
                .drawBehind { drawKeyBackground(touchDownState, shadowColor, pressedBg, keyBg) }
                .pointerInput(Unit) { trackTouchDown(touchDownState) }
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onLongClick = {
                        handleLongAction(iconId ?: keyModel.mainText, onSettingsRequested, keyModel, onLongAction, suppressNextClickState)
                    },
                    onClick = { handleKeyClick(onClick, suppressNextClickState) },
                )
                .then(
                    when (iconId) {
                        "backspace" -> Modifier.pointerInput(iconId) { detectBackspaceSwipe(horizontalDragTotal, onBackspaceSwipe) }
                        "space" -> Modifier.pointerInput(iconId, spaceMovesCursor) {
                            // spaceMovesCursor is part of the key, so this gesture block restarts
                            // when that setting changes. The backspace block restarts only when
                            // iconId changes.
                            spaceSwipeGestures(spaceMovesCursor, onCursorMove, onSpaceSwipe)
                        }
                        else -> Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is chosen from iconId. For shift, caps lock wins over shift. The accent
            // tint is used when either is on, and keyFg when both are off.
            when (iconId) {
                "shift" -> Icon(
                    if (isCapsLocked) MariIcons.shiftCaps else if (isShifted) MariIcons.shiftOn else MariIcons.shiftOff,
                    if (isCapsLocked) "Caps Lock" else "Shift",
                    Modifier.size(22.dp),
                    if (!isCapsLocked && !isShifted) keyFg else accent
                )
                "backspace" -> Icon(MariIcons.backspace, "Стереть", Modifier.size(22.dp), keyFg)
                "enter" -> Icon(MariIcons.enter(enterAction), MariIcons.enterLabel(enterAction), Modifier.size(22.dp), keyFg)
                "lang" -> Icon(MariIcons.globe, "Сменить язык", Modifier.size(20.dp), keyFg)
                else -> Text(
                    text = keyModel.mainText, color = keyFg,
                    fontSize = if (keyModel.isActionKey) 14.sp else 22.sp,
                    fontWeight = if (keyModel.isActionKey) FontWeight.Medium else FontWeight.Normal,
                )
            }
            // The corner hint is shown only on non-action keys, in 10sp text at the top-right
            // corner.
            if (keyModel.hint != null && !keyModel.isActionKey) {
                Text(
                    text = keyModel.hint, color = hintColor, fontSize = 10.sp, lineHeight = 10.sp,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 3.dp, end = 5.dp),
                )
            }
        }
        // Preview bubble over character keys while pressed.
        if (!keyModel.isActionKey && keyModel.mainText.length <= 2) {
            // The bubble is shown only for non-action keys whose mainText has at most two
            // characters. It is centred on the key and then raised by the key height plus 4dp, so
            // a keyHeightDp of 48 lifts it 52dp.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .graphicsLayer { applyTouchAlpha(touchDownState, showPopupState, this) }
                    .offset(y = -(keyHeightDp.dp + 4.dp))
                    .size(width = 46.dp, height = (keyHeightDp + 8).dp)
                    .background(previewBg, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The bubble repeats mainText at 28sp, larger than the 22sp used on the key face.
                Text(text = keyModel.mainText, color = keyFg, fontSize = 28.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Both conditions are needed. If the flag is set but popupChars is empty, nothing is shown
        // and the flag stays set.
        if (showPopupState.value && keyModel.popupChars.isNotEmpty()) {
            // Popup takes its offset in whole pixels, hence roundToPx. With a keyHeightDp of 48
            // this gives -70dp, which is -140px at density 2. The negative value lifts the strip
            // above the key's top-centre anchor.
            val rawY = with(LocalDensity.current) { -(keyHeightDp + 22).dp.roundToPx() }
            // The popup is not focusable, so it does not take focus from the window it opens over.
            // A dismissal only clears showPopupState.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, rawY),
                onDismissRequest = { dismissPopup(showPopupState) },
                properties = PopupProperties(focusable = false),
            ) {
                // Receives showPopupState itself, so choosing a character closes the popup from
                // inside.
                PopupContent(popupBg, keyModel, keyFg, onPopupSelect, showPopupState)
            }
        }
    }
}
