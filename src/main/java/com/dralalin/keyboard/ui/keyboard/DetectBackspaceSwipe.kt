/*
 * Turns leftward drags on the backspace key into repeated delete callbacks. Each gesture resets
 * the shared drag total, adds the first pointer's x deltas to it, and calls onBackspaceSwipe(-1f)
 * once per 40dp of leftward travel, keeping the remainder. Rightward movement raises the total
 * without firing, so it must be undone before deletes resume.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.detectBackspaceSwipe(
    horizontalDragTotal: MutableState<Float>,
    onBackspaceSwipe: (Float) -> Unit,
) {
    awaitEachGesture {
        // Moves are read whether or not the key area's glide handler consumed them, as on space.
        val down = awaitFirstDown(requireUnconsumed = false)
        var lastX = down.position.x
        horizontalDragTotal.value = 0f
        while (true) {
            // The gesture ends when the down pointer is missing from an event or released.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            horizontalDragTotal.value += change.position.x - lastX
            lastX = change.position.x
            val stepPx = 40.dp.toPx()
            // With stepPx 40 px, a total of -95 fires twice and leaves -15.
            while (horizontalDragTotal.value <= -stepPx) {
                horizontalDragTotal.value += stepPx
                onBackspaceSwipe(-1f)
            }
        }
        horizontalDragTotal.value = 0f
    }
}
