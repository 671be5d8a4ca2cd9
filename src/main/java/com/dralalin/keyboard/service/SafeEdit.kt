package com.dralalin.keyboard.service

import android.view.inputmethod.InputConnection

/**
 * Writes a correction into a text field.
 * deleteSurroundingText is destructive: trusting "the cursor currently ends with a word"
 * without proof can delete arbitrary text.
 * Here the deletion happens ONLY when getTextBeforeCursor confirms the expected
 * word; otherwise we just type the suffix (duplicate beats loss), and report failure.
 *
 * @param expected the word the caller believes is immediately before the cursor. Empty string
 *   means nothing is deleted and the correction is just typed.
 * @param replacement what to put in its place; the typed result is replacement+suffix.
 * @return true when the word is validated and replaced (or nothing was expected and something typed).
 */
object SafeEdit {
  fun replaceWordBeforeCursor(ic: InputConnection, expected: String, replacement: String, suffix: String = " "): Boolean {
    // Batching makes the delete and the commit reach the editor as one edit; endBatchEdit runs in
    // finally, also after the early return.
    ic.beginBatchEdit()
    return try {
      if (expected.isEmpty()) {
        ic.commitText(replacement + suffix, 1)
        return@replaceWordBeforeCursor true
      }
      // Ask for +1 char and verify the character BEFORE the word: without the
      // boundary check, "x"+"ab" would match expected="b" right in the middle
      // of the word and corrupt it (ягодаb -> ягодаx).
      val before = ic.getTextBeforeCursor(expected.length + 1, 0)?.toString()
      // A result shorter than requested means the word starts the text, so there is no boundary
      // char. E.g. before "a b", expected "b": a space precedes it, so it matches.
      val match = before != null && before.endsWith(expected) &&
          (before.length == expected.length || !isWordCharLike(before[before.length - expected.length - 1]))
      if (match) {
        ic.deleteSurroundingText(expected.length, 0)
        ic.commitText(replacement + suffix, 1)
      } else {
        ic.commitText(suffix, 1)  // do not delete blindly; typing the suffix is harmless
      }
      match
    } finally {
      ic.endBatchEdit()
    }
  }

  /**
   * Hyphens and apostrophes count as word characters, so "re-b" does not match expected "b".
   */
  private fun isWordCharLike(c: Char): Boolean =
      c.isLetterOrDigit() || c == '-' || c == '\'' || c == '’'
}
