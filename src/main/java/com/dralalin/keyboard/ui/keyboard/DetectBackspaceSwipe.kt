package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.detectBackspaceSwipe(
    horizontalDragTotal: MutableState<Float>,
    onBackspaceSwipe: (Float) -> Unit,
) {
    detectHorizontalDragGestures(
        onDragStart = { horizontalDragTotal.value = 0f },
        onDragEnd = { horizontalDragTotal.value = 0f },
        onDragCancel = { horizontalDragTotal.value = 0f },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            horizontalDragTotal.value += dragAmount
            val stepPx = 40.dp.toPx()
            while (horizontalDragTotal.value <= -stepPx) {
                // Each full step of leftward drag fires one backspace and keeps the remainder:
                // with 40px steps, -100 fires twice and leaves -20. Rightward drag never fires.
                horizontalDragTotal.value += stepPx
                onBackspaceSwipe(-1f)
            }
        },
    )
}
