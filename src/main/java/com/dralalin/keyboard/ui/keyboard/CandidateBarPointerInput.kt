/*
 * Detects single taps on the suggestion bar. On touch-down it works out which slot is under the
 * finger and, if that slot holds a word, fills in the shared frozen-slots and pressed-slot states.
 * It then follows only that pointer until it is released. If the finger lifts inside the vertical
 * bounds, the word is inserted. Both shared states are reset when the gesture ends in any way.
 */
package com.dralalin.keyboard.ui.keyboard

import android.util.Log
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.data.SuggestionItem

/** Tap без drag: запоминаем слот на DOWN, вставляем, только если палец отпущен не дальше высоты бара от него. */
private suspend fun PointerInputScope.candidateBarPointerInput(
    dividerPx: Float,
    shownSlots: State<List<SuggestionItem>>,
    shownWidths: State<List<Float>>,
    frozenSlots: MutableState<List<SuggestionItem>?>,
    pressedSlot: MutableState<Int>,
    clickHandler: State<(String) -> Unit>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The list and widths are read once at down, so the rest of the gesture uses this list
        // even if the shown suggestions change.
        val slotsNow = shownSlots.value
        val downSlot = SuggestionFit.slotAt(down.position.x, shownWidths.value, dividerPx)
        val word = slotsNow.getOrNull(downSlot)?.word
        // An index with no entry, such as a touch past the last slot, leaves the gesture
        // unconsumed and changes no state.
        if (word == null) return@awaitEachGesture

        down.consume()
        frozenSlots.value = slotsNow
        pressedSlot.value = downSlot
        try {
            val barH = size.height.toFloat()
            while (true) {
                val event = awaitPointerEvent()
                // If this pointer's change is no longer reported, the loop ends without inserting.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.pressed) {
                    change.consume()
                    continue
                }
                val upY = change.position.y
                // Horizontal drift is ignored. For example, with barH = 48 a release at y between
                // -48 and 96 exclusive inserts the word.
                if (upY > -barH && upY < barH * 2f) {
                    change.consume()
                    if (BuildConfig.DEBUG) {
                        Log.i("MariSugg", "tap slot=$downSlot word=$word")
                    }
                    clickHandler.value(word)
                }
                break
            }
        } finally {
            // The finally block also runs on cancellation, so the highlight and frozen list are
            // always cleared.
            pressedSlot.value = -1
            frozenSlots.value = null
        }
    }
}
