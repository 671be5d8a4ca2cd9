package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.SuggestionItem

/**
 * Each call adds one to PerfCounters.bar, and nothing in this file resets it.
 */
internal fun incrementBarCount() { PerfCounters.bar++ }

// Accessors for the candidate bar's frozen slots and pressed slot state.
private fun readFrozenSlots(frozenSlots: MutableState<List<SuggestionItem>>): List<SuggestionItem> = frozenSlots.value
/**
 * Readers see a change only through a new assignment to value, so callers pass a whole new list
 * rather than editing the old one in place.
 */
private fun writeFrozenSlots(frozenSlots: MutableState<List<SuggestionItem>>, value: List<SuggestionItem>) { frozenSlots.value = value }
private fun readPressedSlot(pressedSlot: MutableState<Int>): Int = pressedSlot.value
private fun writePressedSlot(pressedSlot: MutableState<Int>, value: Int) { pressedSlot.value = value }

/**
 * Tools (open-panel) affordance. Shows an ellipsis glyph when the panel is
 * collapsed and an up-caret when it is open, in the secondary candidate alpha.
 */
@Composable
internal fun ToolsToggleLabel(toolsExpanded: Boolean, candidateText: Color) {
    Box(contentAlignment = Alignment.Center) {
        // copy sets alpha to 0.78 outright and ignores any alpha candidateText already has.
        Text(
            text = if (toolsExpanded) "⌃" else "⋯",
            color = candidateText.copy(alpha = 0.78f),
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Quick-action buttons of the candidate bar; each sends its fixed action key.
internal fun candidateBarEmojiClick(onQuickAction: (String) -> Unit) = onQuickAction("emoji")

internal fun candidateBarClipboardClick(onQuickAction: (String) -> Unit) = onQuickAction("clipboard")

internal fun candidateBarLanguageClick(onQuickAction: (String) -> Unit) = onQuickAction("lang")

internal fun candidateBarThemeClick(onQuickAction: (String) -> Unit) = onQuickAction("theme")

internal fun candidateBarSettingsClick(onQuickAction: (String) -> Unit) = onQuickAction("settings")

// Function form of Modifier.placedIf (KeyItemContent.kt).
internal fun placedIf(modifier: Modifier, placed: Boolean): Modifier = modifier.placedIf(placed)
