package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Each tap reports a fixed action key through onAction, so the receiver must match these exact
 * strings. In secure mode one button fewer shows, and SpaceEvenly spreads out the rest.
 */
@Composable
fun KeyboardToolbarButtons(
    secureMode: Boolean,
    clipboardActive: Boolean,
    accent: Color,
    foreground: Color,
    onAction: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clipboard button is hidden while secure input is active.
        if (!secureMode) ToolbarButton(MariIcons.clipboard, "Буфер", if (clipboardActive) accent else foreground) { onAction("clipboard") }
        // These buttons always show in this order with the plain foreground tint. Only the
        // clipboard button switches to the accent colour.
        ToolbarButton(MariIcons.phrases, "Фразы", foreground) { onAction("phrases") }
        ToolbarButton(MariIcons.globe, "Язык", foreground) { onAction("lang") }
        ToolbarButton(MariIcons.emoji, "Эмодзи", foreground) { onAction("emoji") }
        ToolbarButton(MariIcons.palette, "Тема", foreground) { onAction("theme") }
        ToolbarButton(MariIcons.height, "Высота", foreground) { onAction("height") }
        ToolbarButton(MariIcons.oneHand, "Одна рука", foreground) { onAction("onehand") }
        ToolbarButton(MariIcons.settings, "Настройки", foreground) { onAction("settings") }
    }
}

@Composable
internal fun ToolbarButton(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The transparent fill keeps the keyboard background visible, and the circle shape keeps the
    // press feedback round. The size keeps the 34dp target below in the layout, which Material
    // would otherwise widen to its 48dp touch minimum, so all eight toolbar buttons fit.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(34.dp),
        enabled = enabled,
        shape = CircleShape,
        color = Color.Transparent,
    ) {
        // A 20dp icon plus 7dp padding on each side gives a 34dp round tap target. Screen readers
        // announce contentDescription.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier
                .padding(7.dp)
                .size(20.dp),
            tint = tint,
        )
    }
}
