/*
 * Draws a three-slot suggestion bar in which each word's natural width at 17sp sets how wide its
 * slot is, and SuggestionFit then fits each word to that width. Slot widths are recomputed only
 * when the slots, the available width or the text style change, and the same widths drive both
 * drawing and touch hit-testing. One pointer handler follows the first finger down across the row
 * and highlights the slot under it through pressedSlotState. While the finger is down it holds the
 * current slots in frozenSlotsState, and on lift it sends the word under the finger to
 * onSuggestionClick. Both shared states are reset when the gesture ends or is cancelled.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.DictionarySource
import com.dralalin.keyboard.data.SuggestionItem

@Composable
internal fun CandidateBarSlots(
    slots: List<SuggestionItem?>,
    onSuggestionClick: (String) -> Unit,
    chipText: Color,
    frozenSlotsState: MutableState<List<SuggestionItem?>?>,
    pressedSlotState: MutableState<Int>,
    separator: Color,
    accent: Color,
    candidateText: Color,
) {
    // Words held in place while a finger is down on the bar.
    var frozenSlots by frozenSlotsState
    // pressedSlot is -1 when no slot is pressed, otherwise 0 to 2.
    var pressedSlot by pressedSlotState

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer(cacheSize = 32)
        // Usable width for the three slots, less 42dp reserved beside them.
        val totalPx = with(density) { (maxWidth - 42.dp).toPx() }
        // fit receives each width minus these 14dp; the Text's 6dp padding on both sides takes
        // 12dp, leaving 2dp.
        val padPx = with(density) { 14.dp.toPx() } // slot padding + antialiasing slack
        val dividerPx = with(density) { 1.dp.toPx() }
        val baseStyle = LocalTextStyle.current

        // Slot widths adapt to their words, and each word is fitted to its slot width.
        val fitted = remember(slots, totalPx, baseStyle) {
            // Width of a word at the full 17sp size, in the weight its slot draws it with.
            fun measure(word: String, slot: Int): Float =
                measurer.measure(
                    text = word,
                    style = baseStyle.copy(
                        fontSize = 17.sp,
                        fontWeight = if (slot == 1) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width.toFloat()

            // A missing index or a null item counts as width 0, so with only two filled slots the
            // third gets natural width 0.
            val natural = (0 until 3).map { i ->
                slots.getOrNull(i)?.word?.let { w -> measure(w, i) } ?: 0f
            }
            // allocate sees all three natural widths at once, so one long word can change the
            // widths of the others.
            val widths = SuggestionFit.allocate(natural, totalPx, padPx)
            (0 until 3).map { i ->
                val word = slots.getOrNull(i)?.word ?: ""
                // Each entry pairs the slot width in px with the fitted result. The measure lambda
                // passes the slot index so the middle slot is measured semibold, and a null slot
                // is fitted as an empty string.
                widths[i] to SuggestionFit.fit(
                    word,
                    widths[i] - padPx,
                    { candidate -> measure(candidate, i) },
                )
            }
        }
        // The pointer input reads these through rememberUpdatedState so it never
        // captures stale values.
        val shownSlots by rememberUpdatedState(slots)
        // pointerInput is keyed on Unit and never restarts, so without these delegates cellAt
        // would keep the widths from the first composition.
        val shownWidths by rememberUpdatedState(fitted.map { it.first })
        val clickHandler by rememberUpdatedState(onSuggestionClick)
        val pressedBg = chipText.copy(alpha = 0.13f)

        Row(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Slot under a horizontal position, counting the dividers between slots.
                    fun cellAt(x: Float): Int {
                        var left = 0f
                        for ((i, w) in shownWidths.withIndex()) {
                            // Each slot but the last owns the divider to its right. With widths
                            // 100, 120 and 100 px and a 1px divider, x below 101 is slot 0, x
                            // below 222 is slot 1, and the rest is slot 2.
                            val span = w + if (i < 3 - 1) dividerPx else 0f
                            if (x < left + span) return i
                            left += span
                        }
                        // An x past the end of the row, including over the end spacer, maps to the
                        // last slot; a negative x maps to slot 0 by the first check.
                        return 3 - 1
                    }
                    awaitEachGesture {
                        // requireUnconsumed = false lets a down already consumed elsewhere still
                        // start a press.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var pressedIndex = cellAt(down.position.x)
                        pressedSlot = pressedIndex
                        // Captures the slots shown at the moment of the press.
                        frozenSlots = shownSlots
                        try {
                            var lifted = false
                            while (true) {
                                val event = awaitPointerEvent()
                                val change =
                                    event.changes.firstOrNull { it.id == down.id } ?: break
                                val nowIndex = cellAt(change.position.x)
                                if (nowIndex != pressedIndex) {
                                    pressedIndex = nowIndex
                                    pressedSlot = nowIndex
                                }
                                // Each change of the tracked pointer is consumed, including the
                                // final up.
                                change.consume()
                                if (!change.pressed) {
                                    lifted = true
                                    break
                                }
                            }
                            if (lifted) {
                                // The word sent is the one under the finger at lift, not at down,
                                // so sliding from one slot to another before lifting picks the
                                // second; a null slot sends nothing.
                                shownSlots.getOrNull(pressedIndex)?.let { clickHandler(it.word) }
                            }
                        } finally {
                            // finally also runs when the gesture coroutine is cancelled, so the
                            // highlight and frozen slots never outlive the press.
                            pressedSlot = -1
                            frozenSlots = null
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three cells are always laid out even if slots is shorter, and a divider goes before
            // cells 1 and 2 only.
            for (index in 0 until 3) {
                val item = slots.getOrNull(index)
                if (index > 0) {
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(20.dp)
                            .background(separator),
                    )
                }
                // The middle slot is the recommended one and is drawn semibold.
                val isRecommended = index == 1
                // cellPx is the allocated width, the same value cellAt reads, so hit areas match
                // what is drawn.
                val (cellPx, fit) = fitted[index]
                val cellDp = with(density) { cellPx.toDp() }
                val pressBg = if (pressedSlot == index) {
                    pressedBg
                } else {
                    Color.Transparent
                }
                Box(
                    modifier = Modifier
                        .width(cellDp)
                        .height(40.dp)
                        .background(pressBg, RoundedCornerShape(12.dp))
                        .then(
                            if (item != null) {
                                // Gives accessibility services a click action for filled slots,
                                // going through the same latest handler as a touch; empty slots
                                // get none.
                                Modifier.semantics(mergeDescendants = true) {
                                    onClick {
                                        clickHandler(item.word)
                                        true
                                    }
                                }
                            } else {
                                Modifier
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // fit.scale shrinks the 17sp size, so a scale of 0.8 draws at 13.6sp; Clip
                    // cuts anything that still overflows.
                    Text(
                        text = fit.text,
                        modifier = Modifier.padding(horizontal = 6.dp),
                        color = when (item?.source) {
                            // Corrections are drawn in the accent color.
                            DictionarySource.CORRECTION -> accent
                            else -> candidateText
                        },
                        fontSize = (17f * fit.scale).sp,
                        fontWeight = if (isRecommended) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // Right-hand 40dp pad at the end of the row.
            Spacer(Modifier.width(40.dp))
        }
    }
}
