/*
 * Binds a clipboard entry to a pin callback, passing the entry's text when invoked.
 */
package com.dralalin.keyboard.ui.keyboard

import com.dralalin.keyboard.data.ClipboardEntry

private class ClipboardPinAction(
    private val onPin: (String) -> Unit,
    private val item: ClipboardEntry,
) : () -> Unit {
    override fun invoke() {
        onPin(item.text)
    }
}
