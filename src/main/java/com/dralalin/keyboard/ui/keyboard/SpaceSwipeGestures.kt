/*
 * Handles horizontal drags on the space key. Once the first pointer is 28 px from its down point,
 * its changes are consumed. With spaceMovesCursor on, the cursor moves in 11dp steps as they
 * accrue. Otherwise a single onSpaceSwipe with the total dx is sent at the end, unless another
 * handler consumed the pointer before the threshold was crossed.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.spaceSwipeGestures(
    spaceMovesCursor: Boolean,
    onCursorMove: (Int) -> Unit,
    onSpaceSwipe: (Float) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val start = down.position
        var last = start
        var movedSteps = 0
        val threshold = 28f
        val stepPx = 11.dp.toPx()
        var sawConsumedBeforeSwipe = false
        var event = awaitPointerEvent()
        while (true) {
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            last = change.position
            val dx = last.x - start.x
            val isSwipePastThreshold = (dx >= threshold) || (dx <= -threshold)
            if (isSwipePastThreshold) {
                change.consume()
                if (spaceMovesCursor) {
                    // movedSteps counts steps already reported, so only new whole steps are sent,
                    // truncated toward zero. With stepPx 30, dx 95 and movedSteps 1, (95 - 30) /
                    // 30 = 2.16 gives 2 more.
                    val targetSteps = (dx - movedSteps * stepPx) / stepPx
                    val steps = targetSteps.toInt()
                    if (steps != 0) {
                        movedSteps += steps
                        onCursorMove(steps)
                    }
                }
            }
            // The release event is still measured and stepped before the loop exits.
            if (!change.pressed) break
            // Another handler consumed the pointer before a swipe was recognised.
            if (change.isConsumed && !isSwipePastThreshold) {
                sawConsumedBeforeSwipe = true
            }
            event = awaitPointerEvent()
        }
        val totalDx = last.x - start.x
        val wasSwipe = (totalDx >= threshold) || (totalDx <= -threshold)
        // Uses the last seen position, so a pointer that vanishes without release still reports.
        if (!sawConsumedBeforeSwipe && wasSwipe && !spaceMovesCursor) {
            onSpaceSwipe(totalDx)
        }
    }
}
