/*
 * Binds a clipboard entry to a delete callback, passing the entry's text when invoked.
 */
package com.dralalin.keyboard.ui.keyboard

import com.dralalin.keyboard.data.ClipboardEntry

private class ClipboardDeleteAction(
    private val onDelete: (String) -> Unit,
    private val item: ClipboardEntry,
) : () -> Unit {
    override fun invoke() {
        onDelete(item.text)
    }
}
