package com.dralalin.keyboard.ui.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

// Lays every child out at the full available width and at the given height,
// clamped to the incoming height constraints, all placed at the origin.
@Composable
fun RelayoutBoundary(
    height: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Keyed on height so a height change builds a new policy and remeasures.
    val measurePolicy = remember(height) {
        MeasurePolicy { measurables, constraints ->
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
            // E.g. 48dp at density 2 gives 96px, cut to 80 if maxHeight is 80. Width above uses
            // minWidth when unbounded, because fixed constraints need finite sizes.
            val target = height.roundToPx().coerceIn(
                constraints.minHeight,
                if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity,
            )
            // Fixed constraints force each child to exactly width by target.
            val placeables = measurables.map { it.measure(Constraints.fixed(width, target)) }
            layout(width, target) { placeables.forEach { it.place(0, 0) } }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}
