/*
 * Draws the keyboard's visible surface from top to bottom: an optional background image, an
 * optional ad banner with a close button, the tools toolbar, then one of three panels (phrases,
 * clipboard or candidate bar), and last the key rows. The caller owns the MutableState flags
 * (toolsExpanded, showClipboard, showPhrases, isShifted, isCapsLocked). This code reads them to
 * choose what to show and hands them on to the click handlers. The key area writes its measured
 * size into keyAreaSize. The glide handler uses that size and the current rows to rebuild key
 * rectangles at the start of each gesture, records the finger path, and passes the path to
 * detectGlide. The feedback helpers check the user's vibration and sound settings together with
 * the behaviour flags before they call DeviceFeedback and then forward the event.
 */
package com.dralalin.keyboard.ui.keyboard

import android.media.AudioManager
import android.os.Vibrator
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.data.ClipboardEntry
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.service.KeyboardBehaviour
import com.dralalin.keyboard.ui.ads.YandexBannerAd
import com.dralalin.keyboard.ui.theme.KeyboardColors
import kotlinx.coroutines.flow.StateFlow

/**
 * Expects to be called inside a Box, passed in as boxScope, so the background image can be sized
 * to that Box. Every tap, swipe and state change goes out through the callbacks or the shared
 * MutableState objects. Nothing is stored here except the remembered key layout list.
 */
@Composable
internal fun KeyboardContent(
    boxScope: BoxScope,
    colors: KeyboardColors,
    backgroundImage: ImageBitmap?,
    adVisible: Boolean,
    isPremium: Boolean,
    secureMode: Boolean,
    onToolbarAction: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    onPhraseInsert: (String) -> Unit,
    toolsExpanded: MutableState<Boolean>,
    showClipboard: MutableState<Boolean>,
    showPhrases: MutableState<Boolean>,
    clipboardItems: List<ClipboardEntry>,
    onClipboardInsert: (String) -> Unit,
    onClipboardPin: (String) -> Unit,
    onClipboardDelete: (String) -> Unit,
    currentRows: List<List<KeyModel>>,
    keyAreaSize: MutableState<IntSize>,
    onGlideCompleted: (List<String>) -> Unit,
    onAdImpression: () -> Unit,
    onAdClose: () -> Unit,
    suggestions: List<SuggestionItem>,
    spellCheckResult: SpellCheckResult?,
    suggestionsFlow: StateFlow<List<SuggestionItem>>?,
    spellCheckFlow: StateFlow<SpellCheckResult>?,
    dictionaryLoading: Boolean,
    onSuggestionClick: (String) -> Unit,
    enterAction: Int,
    onActionClick: (String) -> Unit,
    keyHeightDp: Int,
    onSettingsRequested: () -> Unit,
    onBackspaceLongClick: () -> Unit,
    onBackspaceSwipe: (Float) -> Unit,
    onSpaceSwipe: (Float) -> Unit,
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit,
    onKeyClick: (String) -> Unit,
    isShifted: MutableState<Boolean>,
    isCapsLocked: MutableState<Boolean>,
    onCursorMove: (Int) -> Unit
) {
    // Drawn before the Column so it sits behind everything. matchParentSize takes the Box's size
    // only after the other children are measured, so the image never makes the keyboard larger.
    // ContentScale.Crop fills the area without distortion.
    backgroundImage?.let { image ->
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = with(boxScope) { Modifier.matchParentSize() },
            contentScale = ContentScale.Crop,
            alpha = 0.9f
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // All three conditions must hold: ads on, not premium, not secure mode. For example, a
        // premium user in a normal field sees no banner even when adVisible is true.
        if (adVisible && !isPremium && !secureMode) {
            Box(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                YandexBannerAd(onImpression = onAdImpression)
                // A 24 dp circular close button laid over the banner's top-end corner. Tapping it
                // only calls onAdClose; the banner goes away only when the caller turns adVisible
                // off.
                Surface(
                    onClick = onAdClose,
                    modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(24.dp),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.55f)
                ) {
                    Text(
                        modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center),
                        text = "×",
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // The toolbar shows only while toolsExpanded is set. Its actions go through
        // handleToolbarAction, which also receives secureMode and both panel flags.
        if (toolsExpanded.value) {
            KeyboardToolbar(
                background = colors.candidateBarBackground,
                foreground = colors.candidateTextColor,
                accent = colors.accentColor,
                clipboardActive = showClipboard.value,
                secureMode = secureMode,
                onAction = { action ->
                    handleToolbarAction(secureMode, onToolbarAction, showClipboard, showPhrases, action)
                }
            )
        }
        // Only one of the three panels is shown. Phrases win when showPhrases and showClipboard
        // are both set, and both panels need toolsExpanded. So if the tools are collapsed while
        // showClipboard is still true, the candidate bar comes back without the flag being
        // cleared.
        if (showPhrases.value && toolsExpanded.value) {
            PhrasesPanel(
                isPremium = isPremium,
                background = colors.candidateBarBackground,
                chipBg = colors.keyBackground,
                foreground = colors.keyTextColor,
                accent = colors.accentColor,
                onInsert = { phrase ->
                    handlePhraseInsert(onPhraseInsert, vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager, phrase)
                },
                onUnlock = { handlePremiumClick(onToolbarAction) }
            )
        } else if (showClipboard.value && toolsExpanded.value) {
            // Builds a KeyboardSizing from keyHeightDp and supplies it through
            // LocalKeyboardSizing, so the clipboard panel and its children can read the current
            // key height.
            CompositionLocalProvider(LocalKeyboardSizing provides KeyboardSizing(KeyboardSizing.Ui(keyHeightDp))) {
                ClipboardPanel(
                    items = clipboardItems,
                    background = colors.candidateBarBackground,
                    foreground = colors.keyTextColor,
                    accent = colors.accentColor,
                    cardBackground = colors.keyBackground,
                    onInsert = onClipboardInsert,
                    onPin = onClipboardPin,
                    onDelete = onClipboardDelete
                )
            }
        } else {
            // The candidate bar receives both the plain suggestion values and their StateFlows. It
            // also gets the toolsExpanded and showClipboard state objects themselves, not just
            // their values, so it can change them.
            RelayoutBoundary(44.dp) {
                CandidateBarContent(
                    suggestions = suggestions,
                    spellCheckResult = spellCheckResult,
                    suggestionsFlow = suggestionsFlow,
                    spellCheckFlow = spellCheckFlow,
                    secureMode = secureMode,
                    dictionaryLoading = dictionaryLoading,
                    colors = colors,
                    vibrationEnabled = vibrationEnabled,
                    behaviour = behaviour,
                    vibrator = vibrator,
                    hostView = hostView,
                    soundEnabled = soundEnabled,
                    audioManager = audioManager,
                    onSuggestionClick = onSuggestionClick,
                    onToolbarAction = onToolbarAction,
                    toolsExpanded = toolsExpanded,
                    showClipboard = showClipboard
                )
            }
        }
        // Gap sizes are turned into pixels with the current density. They are keys of pointerInput
        // below, so a density change restarts the glide handler with the new values.
        val density = LocalDensity.current
        val keyWidthGapPx = with(density) { KEY_GAP_H.toPx() }
        val keyHeightGapPx = with(density) { KEY_GAP_V.toPx() }
        val rowGapPx = with(density) { 10.dp.toPx() }
        // A plain mutable list, not Compose state, so refilling it never triggers recomposition.
        // The glide handler clears and rebuilds it on every gesture; it is not read anywhere else
        // here.
        val keyLayouts = remember { mutableListOf<KeyLayoutInfo>() }
        // onSizeChanged publishes the measured key area size. pointerInput is keyed on the rows,
        // that size and the gaps, so a layout switch or resize cancels the running gesture
        // coroutine and starts a new one.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> keyAreaSize.value = size }
                // Glide typing over the whole key area
                .pointerInput(currentRows, keyAreaSize.value, keyWidthGapPx, keyHeightGapPx, rowGapPx) {
                    keyboardGlideHandler(keyLayouts, onGlideCompleted, rowGapPx, currentRows, keyWidthGapPx, keyHeightGapPx, keyAreaSize)
                }
        ) {
            // Each row spaces its keys by KEY_GAP_H and sizes them with
            // Modifier.weight(model.weight). The glide handler splits the width by the same
            // weights when it rebuilds key rectangles.
            currentRows.forEach { rowModels ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = KEY_GAP_V),
                    horizontalArrangement = Arrangement.spacedBy(KEY_GAP_H),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // KeyItem gets isShifted.value and isCapsLocked.value as plain booleans, so
                    // reading them here recomposes the rows when shift changes. The click handlers
                    // get the MutableState objects, so they can read the latest value and change
                    // it.
                    rowModels.forEach { model ->
                        KeyItem(
                            keyModel = model,
                            keyBg = when {
                                // Background rules are checked in order. Enter always gets its own
                                // color first.
                                model.iconType == "enter" -> colors.enterKeyBackground
                                // Space and emoji get the plain key background even if they are
                                // marked as action keys. For example, a model with iconType
                                // "space" and isActionKey true still uses keyBackground.
                                model.iconType == "space" || model.iconType == "emoji" -> colors.keyBackground
                                model.isActionKey -> colors.actionKeyBackground
                                else -> colors.keyBackground
                            }.let { color ->
                                if (backgroundImage != null && model.iconType != "enter") {
                                    // With a background image, every key except enter is drawn at
                                    // 78% opacity so the image shows through. Enter stays fully
                                    // opaque.
                                    color.copy(alpha = 0.78f)
                                } else {
                                    color
                                }
                            },
                            keyFg = when {
                                // Text color follows the same priority: enter first, then action
                                // keys, then the default.
                                model.iconType == "enter" -> colors.enterKeyTextColor
                                model.isActionKey -> colors.actionKeyTextColor
                                else -> colors.keyTextColor
                            },
                            previewBg = colors.previewBackground,
                            popupBg = colors.previewBackground,
                            shadowColor = colors.keyShadow,
                            accent = colors.accentColor,
                            hintColor = colors.hintTextColor,
                            enterAction = enterAction,
                            onLongAction = { action ->
                                handleActionClick(onActionClick, vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager, action)
                            },
                            onClick = {
                                handleKeyClick(model, onKeyboardStateChanged, onActionClick, onKeyClick, vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager, isShifted, isCapsLocked)
                            },
                            onPopupSelect = { popupChar ->
                                handlePopupCharClick(onKeyClick, onKeyboardStateChanged, vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager, isShifted, isCapsLocked, popupChar)
                            },
                            longPressDelayMs = behaviour.longPressDelayMs,
                            spaceMovesCursor = behaviour.spaceSwipeMovesCursor,
                            onBackspaceLongClick = onBackspaceLongClick,
                            onBackspaceSwipe = onBackspaceSwipe,
                            onSpaceSwipe = onSpaceSwipe,
                            onCursorMove = onCursorMove,
                            isShifted = isShifted.value,
                            isCapsLocked = isCapsLocked.value,
                            keyHeightDp = keyHeightDp,
                            modifier = Modifier.weight(model.weight),
                            onSettingsRequested = onSettingsRequested
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows exactly one of three states, checked in order: dictionary loading, secure mode, then
 * normal suggestions. Each of the first two returns early. All three use a 44 dp tall row. Every
 * tap first gives vibration and sound feedback if enabled, then forwards the event.
 */
@Composable
private fun SuggestionBarContent(
    suggestions: List<SuggestionItem>,
    spellCheckResult: SpellCheckResult?,
    secureMode: Boolean,
    dictionaryLoading: Boolean,
    colors: KeyboardColors,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    onSuggestionClick: (String) -> Unit,
    onToolsClick: () -> Unit,
    toolsExpanded: Boolean,
    showClipboard: Boolean
) {
    // Loading is checked first, so a loading dictionary in secure mode shows the spinner and no
    // tools button.
    if (dictionaryLoading) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = colors.accentColor)
            Text("Loading dictionary…", style = MaterialTheme.typography.labelMedium, color = colors.candidateTextColor)
        }
        return
    }
    // In secure mode only a lock notice and the tools button appear. Suggestions and the
    // spell-check chip are not drawn even if their lists hold entries.
    if (secureMode) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Surface(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 6.dp),
                color = colors.candidateBarBackground,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, colors.accentColor)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        tint = colors.accentColor,
                        modifier = Modifier.size(16.dp)
                    )
                    Text("Secure mode • Suggestions disabled", color = colors.candidateTextColor)
                }
            }
            // Highlighted when either toolsExpanded or showClipboard is set. Vibration needs the
            // user setting, the behaviour flag and a non-null vibrator. Sound needs only its two
            // flags. onToolsClick runs in every case.
            ToolsEntryButton(
                background = colors.keyBackground,
                textColor = colors.keyTextColor,
                selected = toolsExpanded || showClipboard,
                accent = colors.accentColor,
                onClick = {
                    if (vibrationEnabled && behaviour.vibrationOnClick && vibrator != null) {
                        DeviceFeedback.vibrate(vibrator, view = hostView)
                    }
                    if (soundEnabled && behaviour.soundOnClick) {
                        DeviceFeedback.sound(audioManager)
                    }
                    onToolsClick()
                }
            )
        }
        return
    }
    // Order inside the LazyRow: tools button first, then the spell-check fix chip if there is one,
    // then the suggestions.
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 2.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            ToolsEntryButton(
                background = colors.keyBackground,
                textColor = colors.keyTextColor,
                selected = toolsExpanded || showClipboard,
                accent = colors.accentColor,
                onClick = {
                    if (vibrationEnabled && behaviour.vibrationOnClick && vibrator != null) {
                        DeviceFeedback.vibrate(vibrator, view = hostView)
                    }
                    if (soundEnabled && behaviour.soundOnClick) {
                        DeviceFeedback.sound(audioManager)
                    }
                    onToolsClick()
                }
            )
        }
        // The chip appears only when invalid is exactly true and a best suggestion exists. A null
        // result, a valid word or a missing suggestion skips it.
        if (spellCheckResult?.invalid == true && spellCheckResult.bestSuggestion != null) {
            // Copied into a local so the click lambda and Text both use a non-null String.
            val bestSuggestion = spellCheckResult.bestSuggestion
            item {
                Surface(
                    modifier = Modifier.clickable {
                        if (vibrationEnabled && behaviour.vibrationOnClick && vibrator != null) {
                            DeviceFeedback.vibrate(vibrator, view = hostView)
                        }
                        if (soundEnabled && behaviour.soundOnClick) {
                            DeviceFeedback.sound(audioManager)
                        }
                        onSuggestionClick(bestSuggestion)
                    },
                    color = colors.accentColor,
                    shape = RoundedCornerShape(18.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            tint = colors.specialKeyTextColor,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(bestSuggestion, color = colors.specialKeyTextColor, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Items are keyed by their text, so each text must be unique within the list. LazyRow
        // rejects duplicate keys, so two suggestions with the same text are not allowed.
        items(
            items = suggestions,
            key = { item -> item.text }
        ) { suggestion ->
            Surface(
                modifier = Modifier.clickable {
                    if (vibrationEnabled && behaviour.vibrationOnClick && vibrator != null) {
                        DeviceFeedback.vibrate(vibrator, view = hostView)
                    }
                    if (soundEnabled && behaviour.soundOnClick) {
                        DeviceFeedback.sound(audioManager)
                    }
                    onSuggestionClick(suggestion.text)
                },
                shape = RoundedCornerShape(18.dp),
                color = colors.candidateBarBackground,
                border = BorderStroke(1.dp, if (suggestion.pinned) colors.accentColor else colors.keyShadow)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (suggestion.pinned) {
                        Icon(
                            imageVector = Icons.Default.PushPin,
                            contentDescription = null,
                            tint = colors.accentColor,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    // Kept to one line and ellipsized so a long suggestion cannot grow taller than
                    // the 44 dp bar.
                    Text(
                        text = suggestion.text,
                        color = colors.candidateTextColor,
                        fontWeight = if (suggestion.pinned) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Runs once per gesture on the key area. It rebuilds the key geometry, records the path of the
 * first pointer until it lifts, and reports any word detectGlide finds.
 */
private suspend fun PointerInputScope.keyboardGlideHandler(
    keyLayouts: MutableList<KeyLayoutInfo>,
    onGlideCompleted: (List<String>) -> Unit,
    rowGapPx: Float,
    currentRows: List<List<KeyModel>>,
    keyWidthGapPx: Float,
    keyHeightGapPx: Float,
    keyAreaSize: MutableState<IntSize>
) {
    awaitEachGesture {
        // requireUnconsumed = false means the gesture still starts when a KeyItem has already
        // consumed the down event for its own tap handling.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Cleared and rebuilt on every gesture, so the rectangles always match the current rows
        // and size and never pile up.
        keyLayouts.clear()
        // Row height is the area height minus the gaps between rows, divided by the row count. For
        // example, 800 px with 4 rows and a 10 px gap gives (800 − 30) / 4 = 192.5 px.
        val keyHeight = (keyAreaSize.value.height - keyHeightGapPx * (currentRows.size - 1)) / currentRows.size
        currentRows.forEachIndexed { rowIndex, row ->
            val totalWeight = row.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(1f)
            // Width left for keys after the gaps between them. For example, 1080 px with 10 keys
            // and 6 px gaps leaves 1026 px, so a weight-1 key in a total of 10 is 102.6 px wide.
            val contentSpace = keyAreaSize.value.width - keyWidthGapPx * (row.size - 1)
            var left = 0f
            row.forEach { model ->
                val width = contentSpace * (model.weight / totalWeight)
                // Every key in a row shares the same top: the row index times the row height plus
                // gap.
                val top = rowIndex * (keyHeight + keyHeightGapPx)
                keyLayouts.add(
                    KeyLayoutInfo(
                        key = NormalizedKey(
                            model.label, model.iconType, model.output,
                            model.accentKey, model.weight, model.contentDescription
                        ),
                        rect = androidx.compose.ui.geometry.Rect(left, top, left + width, top + keyHeight)
                    )
                )
                // Moves the left edge past this key and one gap, so the next rectangle starts
                // where the next visible key begins.
                left += width + keyWidthGapPx
            }
        }
        // The path starts at the down point, so even a tap gives detectGlide one position.
        val touchedSequence = mutableListOf(down.position)
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that started the gesture is followed. If it is missing from an
            // event, or it lifts, the loop ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val last = touchedSequence.lastOrNull()
            // A point is recorded only after the finger moves more than 8 px from the last
            // recorded point. Only those moves are consumed; smaller movements stay available to
            // the keys underneath.
            if (last == null || (change.position - last).getDistance() > 8f) {
                touchedSequence.add(change.position)
                change.consume()
            }
        }
        // A blank result, as from a tap or a path over no keys, is dropped. A non-blank word is
        // sent as a one-element list.
        val glideResult = detectGlide(touchedSequence, keyLayouts)
        if (glideResult.isNotBlank()) onGlideCompleted(listOf(glideResult))
    }
}

/**
 * Gives feedback first, then sends the key's output to onActionClick. Vibration is skipped when
 * the vibrator is null, even if the settings allow it.
 */
private fun keyClickAction(
    onActionClick: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    output: String
) {
    if (vibrationEnabled && behaviour.vibrationOnClick) {
        vibrator?.let { DeviceFeedback.vibrate(it, view = hostView) }
    }
    if (soundEnabled && behaviour.soundOnClick) {
        DeviceFeedback.sound(audioManager)
    }
    onActionClick(output)
}

/**
 * Hold behaviour. Shift passes its current shift value and true to onKeyboardStateChanged and
 * stops there. Action keys and emoji do nothing. Any other key types its output, or its label when
 * the output is null or blank; for example, an output of " " falls back to the label.
 */
private fun keyHoldAction(
    model: KeyModel,
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit,
    onActionClick: (String) -> Unit,
    onKeyClick: (String) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    isShifted: MutableState<Boolean>,
    isCapsLocked: MutableState<Boolean>
) {
    if (model.iconType == "shift") {
        onKeyboardStateChanged(isShifted.value, true)
        return
    }
    if (!model.isActionKey && model.iconType != "emoji") {
        typeKeyAndReleaseShift(onKeyClick, onKeyboardStateChanged, vibrationEnabled, behaviour, vibrator, hostView, soundEnabled, audioManager, isShifted, isCapsLocked, model.output?.takeIf { it.isNotBlank() } ?: model.label)
    }
}

/**
 * Sends the text, then clears a one-shot shift. While caps lock is on, shift stays as it is.
 */
private fun typeKeyAndReleaseShift(
    onKeyClick: (String) -> Unit,
    onKeyboardStateChanged: (Boolean, Boolean) -> Unit,
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
    isShifted: MutableState<Boolean>,
    isCapsLocked: MutableState<Boolean>,
    text: String
) {
    // The text is sent before shift is released, so onKeyClick runs while the shift state is still
    // set.
    onKeyClick(text)
    // A single shift applies to one key only
    if (!isCapsLocked.value && isShifted.value) onKeyboardStateChanged(false, false)
}
