/*
 * Mirrors in touchDown whether any pointer is pressed. It reads events in the Initial pass, so
 * presses are seen before Main-pass handlers, and it never consumes them. State is written only on
 * change.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.trackTouchDown(touchDown: MutableState<Boolean>) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = event.changes.any { it.pressed }
            if (touchDown.value != pressed) {
                touchDown.value = pressed
            }
        }
    }
}
