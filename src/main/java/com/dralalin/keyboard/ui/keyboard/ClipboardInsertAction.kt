/*
 * Binds a clipboard entry to an insert callback, passing the entry's text when invoked.
 */
package com.dralalin.keyboard.ui.keyboard

import com.dralalin.keyboard.data.ClipboardEntry

private class ClipboardInsertAction(
    private val onInsert: (String) -> Unit,
    private val item: ClipboardEntry,
) : () -> Unit {
    override fun invoke() {
        onInsert(item.text)
    }
}
