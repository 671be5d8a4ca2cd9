/*
 * Renders one themed keyboard key with Compose and turns touches on it into callbacks.
 * ThemedKeyItem draws the key background and label, tracks finger-down state with a raw pointer
 * loop, routes taps and long presses through combinedClickable, and adds horizontal drag handling
 * only for the backspace and space actions. The touchDown state drives both the pressed background
 * and the preview bubble. The showPopup state is shared with PopupContent so that a pick inside
 * the popup can close it. PopupContent lays out the key's popup characters as a row of tappable
 * cells and hands the chosen string to onPopupSelect.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Edits no text itself; every outcome leaves through a callback. keyHeightDp sizes the preview
 * bubble and sets the popup's vertical offset, and spaceMovesCursor decides which space-drag
 * callback fires.
 */
@Composable
private fun ThemedKeyItem(
    keyModel: KeyModel,
    keyHeightDp: Int,
    isShifted: Boolean,
    isCapsLocked: Boolean,
    enterAction: Int,
    spaceMovesCursor: Boolean,
    onClick: () -> Unit,
    onLongAction: (String) -> Unit,
    onPopupSelect: (String) -> Unit,
    onSpaceSwipe: (Float) -> Unit,
    onCursorMove: (Float) -> Unit,
    onBackspaceSwipe: (Float) -> Unit,
    onSettingsRequested: () -> Unit,
    modifier: Modifier = Modifier.fillMaxHeight(),
) {
    val k = LocalMk.current
    val colors = LocalKeyboardColors.current
    val interactionSource = remember { MutableInteractionSource() }
    val action = keyModel.action
    // Read inside the graphicsLayer below, so the drawn key scales with this value; at 1f the key
    // draws at its laid-out size.
    val pressScale = remember { Animatable(1f) }
    // The State objects are kept alongside the delegates because drawBehind and graphicsLayer read
    // .value inside their lambdas, which redraws without recomposing, and PopupContent receives
    // showPopupState itself so it can set it to false.
    val showPopupState = remember { mutableStateOf(false) }
    var showPopup by showPopupState
    val touchDownState = remember { mutableStateOf(false) }
    var touchDown by touchDownState
    // Set by a long press, which fires no click on release, so the release clears it.
    var suppressNextClick by remember { mutableStateOf(false) }
    // Sums one backspace drag in pixels; it is reset on drag start, so drags of -30 and -45 in one
    // gesture give onBackspaceSwipe(-75f).
    var horizontalDragTotal by remember { mutableStateOf(0f) }

    // Action keys and character keys take their base colour from different fields; the pressed
    // colour is shared.
    val keyBg = if (keyModel.isActionKey) k.keyAction else k.keyBg
    val pressedBg = k.keyPressed
    // Полупрозрачная тень под клавишей
    val shadowColor = k.keyPressed.copy(alpha = 0.35f)
    val previewBg = k.keyPreview
    val keyFg = colors.keyFg
    val accent = k.accent
    val hintColor = colors.qwertyHint
    val popupBg = colors.backgroundElevated

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Фон и жесты клавиши занимают весь размер контейнера
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    scaleX = pressScale.value
                    scaleY = pressScale.value
                }
                // Тонкая тень снизу
                .drawBehind {
                    // While pressed, the shadow is skipped so the key looks flat. Otherwise the
                    // shadow is the same rounded rect shifted down 1 dp, and the background drawn
                    // over it leaves only a 1 dp strip showing at the bottom.
                    val isPressed = touchDownState.value
                    if (!isPressed) {
                        val r = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                        drawRoundRect(shadowColor, Offset(0f, 1.dp.toPx()), size, r)
                    }
                    // Основной фон
                    val r = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                    drawRoundRect(if (isPressed) pressedBg else keyBg, Offset.Zero, size, r)
                }
                .pointerInput(action, keyModel.mainText) {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        touchDown = true
                        // Returns on release or on cancellation, for example when a drag consumes
                        // the pointer, so touchDown is cleared either way.
                        waitForUpOrCancellation()
                        touchDown = false
                        suppressNextClick = false
                    }
                }
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onLongClick = {
                        // Долгий тап не должен потом засчитываться как обычный клик
                        suppressNextClick = true
                        // A key with popup characters opens its popup.
                        if (keyModel.popupChars.isNotEmpty()) showPopup = true
                        if (action == "lang") onSettingsRequested() else onLongAction(action ?: keyModel.mainText)
                    },
                    onClick = {
                        if (suppressNextClick) suppressNextClick = false else onClick()
                    },
                )
                .let { mod ->
                    when (action) {
                        "backspace" -> mod.pointerInput(action) {
                            // Each move is consumed so the swipe is not also taken as a press
                            // elsewhere. Only the summed distance is reported, once, on drag end;
                            // a cancelled drag reports nothing because no onDragCancel is given.
                            detectHorizontalDragGestures(
                                onDragStart = { horizontalDragTotal = 0f },
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    horizontalDragTotal += dragAmount
                                },
                                onDragEnd = { onBackspaceSwipe(horizontalDragTotal) },
                            )
                        }
                        "space" -> mod.pointerInput(action, spaceMovesCursor) {
                            // The total lives as long as the pointerInput block and is reset on
                            // each drag start. spaceMovesCursor is part of the key so the block
                            // restarts with the new value instead of keeping the captured one.
                            // When true, every step goes straight to onCursorMove and onSpaceSwipe
                            // never fires; when false, only the final total is reported.
                            var total = 0f
                            detectHorizontalDragGestures(
                                onDragStart = { total = 0f },
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    total += dragAmount
                                    if (spaceMovesCursor) onCursorMove(dragAmount)
                                },
                                onDragEnd = { if (!spaceMovesCursor) onSpaceSwipe(total) },
                            )
                        }

                        else -> mod
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // A null or unlisted action falls through to the text label. For shift, caps lock wins
            // over shifted, and the icon takes the accent tint when either is on.
            when (action) {
                "shift" -> Icon(
                    if (isCapsLocked) MariIcons.shiftCaps else if (isShifted) MariIcons.shiftOn else MariIcons.shiftOff,
                    if (isCapsLocked) "Caps Lock" else "Shift",
                    Modifier.size(22.dp),
                    if (!isCapsLocked && !isShifted) keyFg else accent
                )
                "backspace" -> Icon(MariIcons.backspace, "Стереть", Modifier.size(22.dp), keyFg)
                "enter" -> Icon(
                    MariIcons.enter(enterAction), MariIcons.enterLabel(enterAction),
                    Modifier.size(22.dp), keyFg
                )

                "lang" -> Icon(MariIcons.globe, "Сменить язык", Modifier.size(20.dp), keyFg)
                "clipboard" -> Icon(MariIcons.clipboard, "Буфер", Modifier.size(20.dp), keyFg)
                "emoji" -> Icon(MariIcons.emoji, "Эмодзи", Modifier.size(21.dp), keyFg)
                "space" -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween pushes the two identical faint arrows to the padded edges, so
                    // mainText sits centred between them.
                    Text(
                        text = "‹",
                        color = keyFg.copy(alpha = 0.28f),
                        fontSize = 28.sp, fontWeight = FontWeight.Light,
                    )
                    Text(
                        text = keyModel.mainText,
                        color = keyFg.copy(alpha = 0.55f),
                        fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        letterSpacing = 0.3.sp,
                    )
                    Text(
                        text = "›",
                        color = keyFg.copy(alpha = 0.28f),
                        fontSize = 28.sp, fontWeight = FontWeight.Light,
                    )
                }
                else -> Text(
                    text = keyModel.mainText, color = keyFg,
                    fontSize = if (keyModel.isActionKey) 14.sp else 22.sp,
                    fontWeight = if (keyModel.isActionKey) FontWeight.Medium else FontWeight.Normal,
                )
            }

            // hint сверху-справа
            if (keyModel.hint != null && !keyModel.isActionKey) {
                // Drawn in the same Box as the main label, in its top-end corner, so it overlaps
                // the key face rather than taking layout space.
                Text(
                    text = keyModel.hint, color = hintColor,
                    fontSize = 10.sp, lineHeight = 10.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 3.dp, end = 5.dp),
                )
            }
        }

        // Key preview bubble над клавишей
        if (!keyModel.isActionKey && keyModel.mainText.length <= 2) {
            // The bubble is always composed for labels of up to two characters and is shown by
            // alpha alone, so a press needs no recomposition. It stays hidden while the popup is
            // open. Its bottom edge lands at -(H+4) + (H+8)/2 = -H/2 from the key centre, which is
            // the top edge when the key is keyHeightDp tall. For example, a 48 dp key gives a 56
            // dp bubble spanning 80 to 24 dp above the centre.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .graphicsLayer {
                        alpha = if (touchDownState.value && !showPopupState.value) 1f else 0f
                    }
                    .offset(y = -(keyHeightDp.dp + 4.dp))
                    .size(width = 46.dp, height = (keyHeightDp + 8).dp)
                    .background(previewBg, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = keyModel.mainText, color = keyFg, fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // Long-press popup
        if (showPopup && keyModel.popupChars.isNotEmpty()) {
            // The offset is computed in whole pixels because Popup takes an IntOffset. At density
            // 2 with a 48 dp key, keyH = 96 and rowH = 44, so rawY = -140 px above the TopCenter
            // anchor.
            val density = LocalDensity.current
            val keyH = with(density) { keyHeightDp.dp.roundToPx() }
            val rowH = with(density) { 22.dp.roundToPx() }
            val rawY = -(keyH + rowH)
            // The popup does not take focus. A back press or an outside tap calls
            // onDismissRequest, which clears showPopup just as a pick does.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, rawY),
                onDismissRequest = { showPopup = false },
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true
                ),
            ) {
                // Receives the shared State rather than a callback, so the popup closes itself
                // after a pick.
                PopupContent(keyModel, keyFg, popupBg, showPopupState, onPopupSelect)
            }
        }
    }
}

/**
 * Shows one row of 36 dp cells, in popupChars order, on the elevated background with a shadow. An
 * empty list gives an empty row, but the caller only opens the popup when the list is non-empty.
 */
@Composable
private fun PopupContent(
    key: KeyModel,
    keyFg: Color,
    bg: Color,
    showPopup: MutableState<Boolean>,
    onPopupSelect: (String) -> Unit,
) {
    val colors = LocalKeyboardColors.current
    Column(
        modifier = Modifier
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(14.dp))
            .background(bg, RoundedCornerShape(14.dp))
            .padding(8.dp),
    ) {
        Row(
            modifier = Modifier
                .wrapContentWidth()
                .background(colors.backgroundKeyboard, RoundedCornerShape(10.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tap reports the string before closing the popup. If the row is wider than the
            // screen, the cells are not scrolled.
            key.popupChars.forEach { ch ->
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.backgroundKey, RoundedCornerShape(10.dp))
                        .combinedClickable(
                            onClick = {
                                onPopupSelect(ch)
                                showPopup.value = false
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = ch, color = keyFg, fontSize = 20.sp)
                }
            }
        }
    }
}
