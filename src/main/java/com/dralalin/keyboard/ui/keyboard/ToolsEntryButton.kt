package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The round button that opens the tools row; filled with the accent while the tools are open. */
@Composable
internal fun ToolsEntryButton(
    background: Color,
    textColor: Color,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    Surface(onClick = onClick, shape = CircleShape, color = if (selected) accent else background) {
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            ToolsToggleLabel(selected, textColor)
        }
    }
}
