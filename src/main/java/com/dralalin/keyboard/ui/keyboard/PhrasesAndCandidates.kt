/*
 * Builds Compose pieces for the keyboard's top strip: a Mari phrase panel that depends on a
 * premium flag, a candidate bar wrapper fed by live flows, and a helper that places candidates
 * into three slots. Suggestions and spell-check results come from optional StateFlows or fixed
 * fallbacks, go through LiveCandidateBar, and reach CandidateBar. Secure mode blanks that data
 * before it is passed on. Taps go back to the caller only through the callback lambdas, so these
 * functions keep no state of their own.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.DictionarySource
import com.dralalin.keyboard.data.SpellCheckResult
import com.dralalin.keyboard.data.SuggestionItem
import com.dralalin.keyboard.premium.MariPhrases
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows either a single unlock prompt or a scrollable row of phrase chips, chosen each time it
 * composes by the isPremium value the caller passes in.
 */
@Composable
fun PhrasesPanelContent(
    isPremium: Boolean,
    onUnlock: () -> Unit,
    onInsert: (String) -> Unit,
    chipBg: Color,
    foreground: Color,
    accent: Color,
) {
    // Without premium, no phrases are read at all, and the whole full-width box is one tap target
    // that calls onUnlock.
    if (!isPremium) {
        Box(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onUnlock),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "🔒 Марийские фразы — в Premium. Нажмите, чтобы подключить",
                color = accent,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // Every chip inserts its phrase string exactly as stored, through onInsert.
        val phrases = MariPhrases.meadow
        LazyRow(
            Modifier
                .fillMaxWidth()
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items(phrases) { p ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(chipBg)
                        .clickable { onInsert(p) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(p, color = foreground, fontSize = 13.sp)
                }
            }
        }
    }
}


/**
 * A when expression over the enum with no else branch, so adding a DictionarySource constant stops
 * compilation until a color is mapped here.
 */
private fun sourceColor(source: DictionarySource): Color {
    return when (source) {
        DictionarySource.MEADOW -> Color(0xFF43A047)
        DictionarySource.HILL -> Color(0xFF1E88E5)
        DictionarySource.RUSSIAN -> Color(0xFFFB8C00)
        DictionarySource.USER -> Color(0xFF8E24AA)
        DictionarySource.DB -> Color(0xFF546E7A)
        DictionarySource.CORRECTION -> Color(0xFFE53935)
    }
}


@Composable
internal fun LiveCandidateBar(
    fallbackSuggestions: List<SuggestionItem>,
    fallbackSpellCheckResult: SpellCheckResult?,
    suggestionsFlow: StateFlow<List<SuggestionItem>>?,
    spellCheckFlow: StateFlow<SpellCheckResult?>?,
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
    separator: Color = candidateText.copy(alpha = 0.16f),
    onQuickAction: (String) -> Unit = {},
) {
    // A flow is only collected when it is non-null. For suggestions the fallback list is used only
    // when no flow is given, because a list value is never null.
    val liveSuggestions = suggestionsFlow?.collectAsState()?.value ?: fallbackSuggestions
    // Here the fallback is also used when a flow is given but its current value is null.
    val liveSpellResult = spellCheckFlow?.collectAsState()?.value ?: fallbackSpellCheckResult
    // In secure mode, an empty list and a null result are passed even when the flows hold data.
    // secureMode is still forwarded so CandidateBar gets the flag too.
    CandidateBar(
        suggestions = if (secureMode) emptyList() else liveSuggestions,
        spellCheckResult = if (secureMode) null else liveSpellResult,
        dictionaryLoading = dictionaryLoading,
        candBg = candBg,
        chipBg = chipBg,
        chipText = chipText,
        candidateText = candidateText,
        accent = accent,
        secureMode = secureMode,
        toolsExpanded = toolsExpanded,
        onToolsToggle = onToolsToggle,
        onSuggestionClick = onSuggestionClick,
        separator = separator,
        onQuickAction = onQuickAction,
    )
}


/**
 * Candidate slots: the second item, the first item in the middle, then the third item.
 * Missing items are null; an empty list gives no slots.
 */
fun <T> arrangeThreeSlots(list: List<T>): List<T?> = when (list.size) {
    0 -> emptyList()
    // A single item goes in the middle, with empty side slots.
    1 -> listOf(null, list[0], null)
    // Example: [a, b] gives [b, a, null]. A list [a, b, c, d] gives [b, a, c], so items after the
    // third are dropped.
    2 -> listOf(list[1], list[0], null)
    else -> listOf(list[1], list[0], list[2])
}
