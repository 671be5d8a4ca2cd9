/*
 * Renders the keyboard's candidate strip as one 44 dp row: a circular tools toggle on the left
 * and, to its right, a weighted box that stacks three layers. The layers are the candidate slots,
 * a row of quick-action buttons, and a loading or private-input hint. Which layer applies is
 * worked out from the slot list plus the secureMode and dictionaryLoading flags, and the
 * conditions are arranged so that at most one of the three holds. The slot list comes from the
 * spell-check result and the suggestions, and a frozen list can override it. That frozen list is
 * handed to the slot composable as mutable state, together with the pressed-slot index.
 */
package com.dralalin.keyboard.ui.keyboard

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.data.DictionarySource
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem

/**
 * Candidate bar: a tools toggle, up to three candidate slots (spelling corrections first,
 * then suggestions), quick-action buttons when there are no candidates, and a hint with a
 * progress indicator while the dictionary loads or in secure mode.
 * While the frozen slots are set, they are shown instead of the live slots.
 */
@Composable
internal fun CandidateBar(
    suggestions: List<SuggestionItem>,
    spellCheckResult: SpellCheckResult?,
    dictionaryLoading: Boolean,
    candBg: Color,
    chipBg: Color,
    chipText: Color,
    candidateText: Color,
    accent: Color,
    secureMode: Boolean,
    toolsExpanded: Boolean,
    onToolsToggle: () -> Unit,
    onSuggestionClick: (String) -> Unit,
    separator: Color,
    onQuickAction: (String) -> Unit
) {
    // Debug-only recomposition trace.
    if (BuildConfig.DEBUG) {
        // SideEffect runs after each successful recomposition, so the log line and counter track
        // committed recompositions of this bar.
        SideEffect {
            Log.d("CandidateBar", "recompose")
            incrementBarCount()
        }
    }

    // Corrections come first, then suggestions; case-insensitive duplicates keep the
    // first occurrence, and at most three items go into the slots.
    val liveSlots = remember(suggestions, spellCheckResult) {
        // Corrections are taken only when a result exists and marks the word as incorrect. A null
        // result or a correct word contributes nothing.
        val corrections = if (spellCheckResult != null && !spellCheckResult.isCorrect) {
            spellCheckResult.suggestions.map { SuggestionItem(it, DictionarySource.CORRECTION) }
        } else {
            emptyList()
        }
        // Corrections are listed first, so distinctBy keeps the correction-tagged item when a
        // suggestion repeats the same word in another case. For example, corrections [Hello] with
        // suggestions [hello, help] give [Hello, help].
        val unique = (corrections + suggestions)
            .distinctBy { it.word.lowercase() }
        // Recomputed only when suggestions or spellCheckResult change, since those are the
        // remember keys.
        arrangeThreeSlots(unique.take(3))
    }

    // When set, shown instead of the live slots.
    val frozenSlots = remember { mutableStateOf<List<SuggestionItem?>?>(null) }
    // -1 means no slot is pressed. This state is passed down next to frozenSlots, so the slots
    // composable can read and change both.
    val pressedSlot = remember { mutableStateOf(-1) }
    // A non-null frozen list wins even after the live slots have changed. Setting it back to null
    // resumes showing liveSlots.
    val slots = frozenSlots.value ?: liveSlots
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(candBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val hasContent = slots.isNotEmpty()
        // The hint applies only when there are no slots, so candidates take precedence over both
        // secure mode and dictionary loading.
        val showPlate = !hasContent && (secureMode || dictionaryLoading)
        Surface(
            onClick = onToolsToggle,
            modifier = Modifier
                .size(40.dp)
                .padding(4.dp),
            shape = androidx.compose.foundation.shape.CircleShape,
            color = Color.Transparent
        ) {
            ToolsToggleLabel(toolsExpanded, candidateText)
        }
        // weight(1f) gives this box all the row width left after the 40 dp toggle, and every layer
        // inside it is aligned at TopStart.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
        // Candidate slots; kept in composition and placed only when there are candidates.
        BoxWithConstraints(modifier = placedIf(Modifier.fillMaxSize(), hasContent)) {
            CandidateBarSlots(slots, onSuggestionClick, chipText, frozenSlots, pressedSlot, separator, accent, candidateText)
        }

        // Quick actions, shown only when there are no candidates and no hint.
        val showTools = !hasContent && !showPlate
        Row(
            modifier = placedIf(Modifier.fillMaxSize(), showTools),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // All five quick-action icons share this tint: candidateText at 85% opacity.
            val utilityTint = candidateText.copy(alpha = 0.85f)
            // Each onClick lambda is remembered with onQuickAction as its key. The buttons
            // therefore keep the same lambda instance across recompositions until the callback
            // itself changes.
            ToolbarButton(
                icon = MariIcons.emoji,
                contentDescription = "Эмодзи",
                tint = utilityTint,
                enabled = showTools,
                onClick = remember(onQuickAction) { { candidateBarEmojiClick(onQuickAction) } }
            )
            // Clipboard is disabled in secure mode.
            ToolbarButton(
                icon = MariIcons.clipboard, contentDescription = "Буфер",
                tint = utilityTint,
                enabled = showTools && !secureMode,
                onClick = remember(onQuickAction) { { candidateBarClipboardClick(onQuickAction) } }
            )
            // Like the other buttons, this one gets showTools as its enabled flag, so it is
            // enabled only while the quick-action layer applies.
            ToolbarButton(
                icon = MariIcons.globe, contentDescription = "Раскладка",
                tint = utilityTint,
                enabled = showTools,
                onClick = remember(onQuickAction) { { candidateBarLanguageClick(onQuickAction) } }
            )
            ToolbarButton(
                icon = MariIcons.palette, contentDescription = "Тема",
                tint = utilityTint,
                enabled = showTools,
                onClick = remember(onQuickAction) { { candidateBarThemeClick(onQuickAction) } }
            )
            ToolbarButton(
                icon = MariIcons.settings, contentDescription = "Настройки",
                tint = utilityTint,
                enabled = showTools,
                onClick = remember(onQuickAction) { { candidateBarSettingsClick(onQuickAction) } }
            )
        }

        // Hint while the dictionary loads or in secure mode.
        if (showPlate) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner appears only while the dictionary loads. In secure mode without
                // loading, only the text is shown.
                if (dictionaryLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = accent,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Secure mode decides the text. If both flags are set, the spinner is shown beside
                // the private-input text rather than the loading text.
                Text(
                    text = if (secureMode) "Приватный ввод" else "Загрузка словаря…",
                    color = candidateText.copy(alpha = 0.6f),
                    fontSize = 13.sp
                )
            }
        }
        } // Box
    }
}
