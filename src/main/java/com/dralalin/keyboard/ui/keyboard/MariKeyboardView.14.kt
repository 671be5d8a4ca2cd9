package com.dralalin.keyboard.ui.keyboard

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Press-scale and key-background drawing, the click and long-press handling, the popup
// character strip and a placement modifier. Members used here but declared elsewhere:
// private fun setShowPopup(showPopup: MutableState<Boolean>, value: Boolean)
// private fun isSuppressNextClick(suppressNextClick: MutableState<Boolean>): Boolean
// private fun setSuppressNextClick(suppressNextClick: MutableState<Boolean>, value: Boolean)

private val KEY_RADIUS = 0.dp

private fun applyPressScale(
    pressScale: Animatable<Float, AnimationVector1D>,
    graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    val scale = pressScale.value
    // The same factor on both axes keeps the key's proportions, e.g. 0.9 turns a 40dp key into
    // 36dp.
    graphicsLayer.scaleX = scale
    graphicsLayer.scaleY = scale
}

// While not pressed, a shadow is drawn 1dp below the key body.
private fun DrawScope.drawKeyBackground(
    isPressed: MutableState<Boolean>,
    shadowColor: Color,
    pressedBg: Color,
    keyBg: Color
) {
    val radius = CornerRadius(KEY_RADIUS.toPx())
    // The shadow is drawn first and the body over it, so only a 1dp strip shows below the key.
    if (!isPressed.value) drawRoundRect(shadowColor, topLeft = Offset(0f, 1.dp.toPx()), size = size, cornerRadius = radius)
    drawRoundRect(if (isPressed.value) pressedBg else keyBg, cornerRadius = radius)
}

private fun handleKeyClick(
    onClick: () -> Unit,
    suppressNextClick: MutableState<Boolean>
) {
    // The flag is consumed once: the one click after an armed long press is swallowed and the flag
    // cleared, so the click after that runs onClick again.
    if (isSuppressNextClick(suppressNextClick)) {
        setSuppressNextClick(suppressNextClick, false)
    } else {
        onClick()
    }
}

private fun handleLongAction(
    action: String,
    onSettingsRequested: () -> Unit,
    keyModel: KeyModel,
    onLongAction: (String) -> Unit,
    suppressNextClick: MutableState<Boolean>
) {
    if (action == "lang") {
        onSettingsRequested()
    } else if (keyModel.longPressAction != null) {
        onLongAction(keyModel.longPressAction)
        // Set after the long action runs so the click that ends this press does not also fire
        // onClick. Only this branch arms suppression; the "lang" branch and keys without a
        // longPressAction leave the following click alone.
        setSuppressNextClick(suppressNextClick, true)
    }
}

private fun applyTouchAlpha(
    isPressed: MutableState<Boolean>,
    showPopup: MutableState<Boolean>,
    graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    // Opaque only while pressed and no popup is showing; in every other state this layer is fully
    // transparent.
    graphicsLayer.alpha = if (isPressed.value && !showPopup.value) 1f else 0f
}

@Composable
private fun PopupContent(
    popupBg: Color,
    keyModel: KeyModel,
    keyFg: Color,
    onPopupSelect: (String) -> Unit,
    showPopup: MutableState<Boolean>
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = popupBg,
        shadowElevation = 9.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One tappable cell per popup character; an empty list leaves only the padded surface.
            keyModel.popupChars.forEach { pop ->
                Surface(
                    onClick = {
                        setShowPopup(showPopup, false)
                        onPopupSelect(pop)
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Transparent
                ) {
                    Text(
                        pop, color = keyFg, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 15.dp, vertical = 11.dp)
                    )
                }
            }
        }
    }
}

private fun dismissPopup(showPopup: MutableState<Boolean>) {
    setShowPopup(showPopup, false)
}

// Always measures the content and keeps its size, but places it only when placed is true.
fun Modifier.placedIf(placed: Boolean): Modifier = layout { m, c ->
    val p = m.measure(c)
    // Keeping the measured size while skipping placement leaves neighbouring layout unmoved when
    // placed toggles.
    layout(p.width, p.height) { if (placed) p.place(0, 0) }
}
