/*
 * Checks glide detection and the candidate bar's width sharing, hit testing and word fitting,
 * using a small hand-built key row and a measure of ten units per character.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Test

// Glide detection and the candidate bar's slot widths and word fitting.
class KeyboardRulesTest {
    /**
     * Places key i in the box from x = i*10 to i*10+10, all 10 high.
     */
    private fun layout(vararg keys: KeyModel) = keys.mapIndexed { i, k ->
        KeyLayoutInfo(
            NormalizedKey(k.label, k.iconType, k.output, k.accentKey, k.weight, k.contentDescription),
            Rect(i * 10f, 0f, i * 10f + 10f, 10f),
        )
    }

    private val row = layout(KeyModel("п"), KeyModel("р"), KeyModel("Shift", isModifier = true, iconKey = "shift"), KeyModel("и"))

    @Test
    fun glideJoinsTheCrossedLetterKeysAndATapIsNoGlide() {
        assertEquals("", detectGlide(listOf(Offset(2f, 5f), Offset(7f, 5f)), row))
        // The points fall on п, п, р, р, Shift, и, и and then past the last key. The modifier and
        // off-key points are dropped and repeats are merged.
        val path = listOf(2f, 6f, 12f, 18f, 25f, 35f, 38f, 50f).map { Offset(it, 5f) }
        assertEquals("при", detectGlide(path, row))
    }

    @Test
    fun slotsShareTheBarAndLongWordsShrinkThenGetCut() {
        assertEquals(listOf(110f, 80f, 10f), SuggestionFit.allocate(listOf(90f, 60f, 0f), 200f, 10f))
        assertEquals(listOf(100f, 0f, 0f), SuggestionFit.allocate(listOf(190f, 0f, 0f), 100f, 10f))
        // With a 2-unit gap, slot 0 spans 0–100 and slot 1 spans 102–182, so 101 and 500 hit no
        // slot.
        assertEquals(listOf(0, -1, 1, -1), listOf(50f, 101f, 103f, 500f).map { SuggestionFit.slotAt(it, listOf(100f, 80f), 2f) })
        val measure = { s: String -> s.length * 10f }
        with(SuggestionFit.fit("слово", 50f, measure)) { assertEquals("слово" to 1f, text to scale) }
        with(SuggestionFit.fit("слово", 40f, measure)) { assertEquals("слово" to 0.8f, text to scale) }
        // Fitting the whole word would need scale 0.5. At 0.7, "сл…" is 21 wide, while "сло…"
        // would be 28.
        with(SuggestionFit.fit("слово", 25f, measure)) { assertEquals("сл…" to 0.7f, text to scale) }
    }
}
