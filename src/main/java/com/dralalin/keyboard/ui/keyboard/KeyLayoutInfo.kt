package com.dralalin.keyboard.ui.keyboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** A key reduced to what glide detection reads. */
data class NormalizedKey(
    val label: String,
    val iconType: String?,
    val output: String?,
    val accentKey: String?,
    val weight: Float,
    val contentDescription: String,
)

/** A key and its rectangle in the key area. */
data class KeyLayoutInfo(val key: NormalizedKey, val rect: Rect)

/**
 * The characters of the keys a glide passes over, in order, each run of points on one key taken
 * once. Points on modifier keys or between keys are skipped; a path over fewer than two keys is
 * no glide and gives "".
 */
fun detectGlide(points: List<Offset>, layouts: List<KeyLayoutInfo>): String {
    val keys = mutableListOf<String>()
    for (point in points) {
        val output = layouts.firstOrNull { it.rect.contains(point) }?.key?.output ?: continue
        if (keys.lastOrNull() != output) keys += output
    }
    return if (keys.size < 2) "" else keys.joinToString("")
}
