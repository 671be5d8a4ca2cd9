/*
 * Renders a fixed-height suggestion strip: a weighted left area that measures each candidate word
 * and shows only the leading run that fits, then a fixed row of quick-action buttons. Tapping a
 * word forwards it through onSuggestionClick, and each action sends its own constant key to
 * onQuickAction. The fitting is computed in remembered derived state keyed on the suggestions, the
 * base style and the available width, and the measured widths are reused to size each Text, so
 * what is drawn matches what was measured.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.SuggestionItem

@Composable
fun FittedCandidateBar(
    suggestions: List<SuggestionItem>,
    height: Dp,
    onSuggestionClick: (String) -> Unit,
    onQuickAction: (String) -> Unit,
) {
    // The pointerInput blocks restart only when a word changes, so they call through this holder
    // to reach the latest callback rather than the one captured when their gesture detector
    // started.
    val clickHandler by rememberUpdatedState(onSuggestionClick)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MariColors.KbPanel)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Because of weight(1f), this box receives only the width left after the unweighted
            // action row is measured, and its constraints give that width in pixels.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                val measurer = rememberTextMeasurer()
                val baseStyle = MaterialTheme.typography.bodyLarge
                // Pixel width, the same unit as the measured text widths compared against it.
                val available = constraints.maxWidth.toFloat()
                val density = LocalDensity.current

                // Keeps as many candidates as fit the bar; the slot at index 1 is emphasised.
                val slotLayout = remember(suggestions, baseStyle, available) {
                    derivedStateOf {
                        // Must stay identical to the style passed to Text below, otherwise the
                        // fixed slot widths no longer match the drawn text and words get clipped
                        // or spaced wrongly.
                        fun styleFor(i: Int): TextStyle =
                            baseStyle.merge(
                                fontSize = 17.sp,
                                fontWeight = if (i == 1) FontWeight.SemiBold else FontWeight.Normal
                            )

                        // With softWrap off and one line, the result is the word's natural
                        // single-line width.
                        fun measure(t: String, i: Int): Float =
                            measurer.measure(t, styleFor(i), softWrap = false, maxLines = 1).size.width.toFloat()

                        val slots = mutableListOf<SuggestionItem>()
                        val widths = mutableListOf<Float>()
                        var used = 0f
                        for ((i, item) in suggestions.withIndex()) {
                            val width = measure(item.word, i)
                            // Stops at the first word that overflows, so a shorter later word is
                            // never pulled forward. With 300px available and widths 120, 150 and
                            // 60, used goes 120, then 270, then 330 > 300 breaks, leaving two
                            // slots. Empty suggestions give empty lists.
                            if (used + width > available) break
                            slots += item
                            widths += width
                            used += width
                        }
                        // Both lists have the same length and share indices. Because the slots are
                        // a prefix, a shown index equals the original index, so the semibold slot
                        // at 1 matches between measuring and drawing.
                        slots to widths
                    }
                }
                // Splits the pair so the row below reads each list by name.
                val shownSlots by remember(slotLayout) { derivedStateOf { slotLayout.value.first } }
                val shownWidths by remember(slotLayout) { derivedStateOf { slotLayout.value.second } }

                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // shownWidths[i] is always in range because both lists were filled together.
                    shownSlots.forEachIndexed { i, item ->
                        Text(
                            text = item.word,
                            modifier = Modifier
                                .width(with(density) { shownWidths[i].toDp() })
                                .pointerInput(item.word) {
                                    detectTapGestures(onTap = { clickHandler(item.word) })
                                }
                                .semantics {
                                    onClick {
                                        clickHandler(item.word)
                                        true
                                    }
                                },
                            style = baseStyle.merge(
                                fontSize = 17.sp,
                                fontWeight = if (i == 1) FontWeight.SemiBold else FontWeight.Normal
                            ),
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }

            // Left unweighted, so it takes its natural width first and the candidate area gets the
            // rest.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CandidateAction(text = "\uD83D\uDE0A") {
                    onQuickAction("emoji")
                }

                CandidateAction(text = "\uD83D\uDCCB") {
                    onQuickAction("clipboard")
                }

                CandidateAction(text = "\uD83C\uDF10") {
                    onQuickAction("lang")
                }

                CandidateAction(text = "\uD83C\uDFA8") {
                    onQuickAction("theme")
                }

                CandidateAction(text = "\u2699") {
                    onQuickAction("settings")
                }
            }
        }
    }
}

/**
 * A tappable text button; clickable is applied before padding, so the 8dp horizontal padding is
 * part of the touch target.
 */
@Composable
private fun CandidateAction(
    text: String,
    clicker: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .clickable(onClick = clicker)
            .padding(horizontal = 8.dp),
        color = MariColors.KbKeyText,
        style = MaterialTheme.typography.bodyLarge,
        maxLines = 1
    )
}
