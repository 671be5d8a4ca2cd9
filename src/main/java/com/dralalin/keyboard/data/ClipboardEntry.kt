/*
 * One clipboard history item: its text and whether it is pinned.
 */
package com.dralalin.keyboard.data

data class ClipboardEntry(
    val text: String,
    val pinned: Boolean = false
)
