/*
 * Draws the push-pin icon for a clipboard entry, tinted with the accent colour when the entry is
 * pinned and grey otherwise.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.data.ClipboardEntry

@Composable
private fun ClipboardPinIcon(item: ClipboardEntry, accent: Color) {
    Icon(
        Icons.Default.PushPin,
        contentDescription = "Закрепить",
        modifier = Modifier
            .padding(4.dp)
            .size(15.dp),
        tint = if (item.pinned) accent else Color.Gray,
    )
}
