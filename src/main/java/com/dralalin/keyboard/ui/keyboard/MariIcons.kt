/*
 * Builds each icon once, when the object is first used, as one filled polygon in a 24-unit
 * viewport. It also picks the Enter key's art and spoken label from an EditorInfo IME action.
 * shape turns x,y pairs into an outline, and ring computes those pairs around a centre.
 */
package com.dralalin.keyboard.ui.keyboard

import android.view.inputmethod.EditorInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Placeholder art for the keyboard's icons: one solid shape each on a 24x24 grid, tinted by the
 * caller.
 */
object MariIcons {
    /**
     * Values are read in pairs: the first pair starts the outline, each later pair adds a line,
     * and close() joins back to the start. The count must be even, because an odd count reads past
     * the end.
     */
    private fun shape(name: String, vararg xy: Float): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            PathData {
                moveTo(xy[0], xy[1])
                for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
                close()
            },
            fill = SolidColor(Color.Black),
        ).build()

    // A regular polygon, or a star when the inner radius differs from the outer one.
    private fun ring(name: String, cx: Float, cy: Float, r: Float, inner: Float, points: Int): ImageVector =
        shape(name, *FloatArray(points * 4) { i ->
            val k = i / 2
            // The array holds points × 4 floats, which is 2 × points vertices. i / 2 is the
            // vertex, and even vertices use the outer radius.
            val radius = if (k % 2 == 0) r else inner
            // Steps of π / points start at −π/2, straight up since y grows downward. For emoji,
            // vertex 0 is (12, 2) and vertex 1, on the 4.5 radius, is about (14.6, 8.4).
            val angle = Math.PI * k / points - Math.PI / 2
            if (i % 2 == 0) cx + radius * cos(angle).toFloat() else cy + radius * sin(angle).toFloat()
        })

    val clipboard = shape("clipboard", 5f, 4f, 9f, 4f, 9f, 2f, 15f, 2f, 15f, 4f, 19f, 4f, 19f, 22f, 5f, 22f)
    val phrases = shape("phrases", 3f, 4f, 21f, 4f, 21f, 16f, 10f, 16f, 5f, 21f, 6f, 16f, 3f, 16f)
    val globe = ring("globe", 12f, 12f, 9f, 9f, 12)
    val emoji = ring("emoji", 12f, 12f, 10f, 4.5f, 5)
    val palette = shape("palette", 12f, 2f, 20f, 12f, 12f, 22f, 4f, 12f)
    val height = shape("height", 12f, 2f, 18f, 8f, 14f, 8f, 14f, 16f, 18f, 16f, 12f, 22f, 6f, 16f, 10f, 16f, 10f, 8f, 6f, 8f)
    val oneHand = shape("oneHand", 4f, 3f, 9f, 3f, 9f, 16f, 20f, 16f, 20f, 21f, 4f, 21f)
    val settings = ring("settings", 12f, 12f, 10f, 7f, 8)
    val backspace = shape("backspace", 8f, 5f, 21f, 5f, 21f, 19f, 8f, 19f, 2f, 12f)
    /**
     * shiftOff and shiftOn share one outline, so only the tint set by the key tells them apart.
     */
    val shiftOff = shape("shiftOff", 12f, 3f, 21f, 12f, 16f, 12f, 16f, 20f, 8f, 20f, 8f, 12f, 3f, 12f)
    val shiftOn = shape("shiftOn", 12f, 3f, 21f, 12f, 16f, 12f, 16f, 20f, 8f, 20f, 8f, 12f, 3f, 12f)
    val shiftCaps = shape(
        "shiftCaps", 12f, 3f, 21f, 12f, 16f, 12f, 16f, 17f, 20f, 17f, 20f, 21f, 4f, 21f, 4f, 17f, 8f, 17f, 8f, 12f, 3f, 12f,
    )
    private val enterReturn = shape("enter", 20f, 4f, 20f, 14f, 8f, 14f, 8f, 18f, 2f, 12f, 8f, 6f, 8f, 10f, 16f, 10f, 16f, 4f)
    private val enterGo = shape("enterGo", 4f, 4f, 20f, 12f, 4f, 20f)
    private val enterSearch = ring("enterSearch", 11f, 11f, 7f, 7f, 12)
    private val enterDone = shape("enterDone", 3f, 12f, 6f, 9f, 10f, 13f, 18f, 5f, 21f, 8f, 10f, 19f)

    /** The Enter key's art for the field's IME action. */
    fun enter(action: Int): ImageVector = when (action) {
        // Only an exact match picks a case, so any other value, including one with flag bits set,
        // gets the return art. PREVIOUS has its own label but no art of its own.
        EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT -> enterGo
        EditorInfo.IME_ACTION_SEARCH -> enterSearch
        EditorInfo.IME_ACTION_DONE -> enterDone
        else -> enterReturn
    }

    /** The Enter key's spoken label for the field's IME action. */
    fun enterLabel(action: Int): String = when (action) {
        EditorInfo.IME_ACTION_GO -> "Перейти"
        EditorInfo.IME_ACTION_SEARCH -> "Поиск"
        EditorInfo.IME_ACTION_SEND -> "Отправить"
        EditorInfo.IME_ACTION_NEXT -> "Далее"
        EditorInfo.IME_ACTION_DONE -> "Готово"
        EditorInfo.IME_ACTION_PREVIOUS -> "Назад"
        else -> "Ввод"
    }
}
