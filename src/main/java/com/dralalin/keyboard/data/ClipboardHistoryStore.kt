/*
 * Keeps clipboard history in private SharedPreferences as a single string with one line per entry:
 * a 0 or 1 pin flag, a bar, then the text's UTF-8 bytes in Base64. Base64 keeps newlines and bars
 * inside copied text from breaking the line format. Each public method reloads the string, changes
 * the list and writes it back. Each is synchronized on the instance, so concurrent edits cannot
 * overwrite one another.
 */
package com.dralalin.keyboard.data

import android.content.Context
import android.util.Base64

class ClipboardHistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("mari_keyboard_clipboard", Context.MODE_PRIVATE)

    @Synchronized
    fun add(text: CharSequence) {
        val clean = text.toString().trim()
        if (clean.isEmpty() || clean.length > 4000) return

        val entries = load().toMutableList()
        val was = entries.firstOrNull { it.text == clean }
        val wasPinned = was?.pinned == true
        entries.removeAll { it.text == clean }
        // Copying text that is already stored moves it to the front and keeps its pin.
        entries.add(0, ClipboardEntry(clean, wasPinned))

        val pinned = entries.filter { it.pinned }
        // Any number of pinned entries stay, while unpinned ones are cut to the 20 newest; save
        // then keeps only the first 30 overall.
        val recent = entries.filter { !it.pinned }.take(20)
        save(pinned + recent)
    }

    @Synchronized
    fun load(): List<ClipboardEntry> {
        val raw = prefs.getString("items", "").orEmpty()
        if (raw.isBlank()) return emptyList()

        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split('|', limit = 2)
            // Lines without a bar, or with bad Base64, are skipped instead of failing the whole
            // load.
            if (parts.size != 2) return@mapNotNull null
            runCatching {
                val text = String(Base64.decode(parts[1], Base64.NO_WRAP), Charsets.UTF_8)
                ClipboardEntry(text = text, pinned = parts[0] == "1")
            }.getOrNull()
        }.toList()
    }

    @Synchronized
    fun togglePin(text: String) {
        val entries = load().map { entry ->
            if (entry.text == text) entry.copy(pinned = !entry.pinned) else entry
        }
        // The sort is stable, so pinned entries move first and each group keeps its order.
        save(entries.sortedByDescending { it.pinned })
    }

    @Synchronized
    fun remove(text: String) {
        save(load().filterNot { it.text == text })
    }

    private fun save(entries: List<ClipboardEntry>) {
        val encoded = entries.take(30).joinToString("\n") { entry ->
            val value = Base64.encodeToString(entry.text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            "${if (entry.pinned) "1" else "0"}|$value"
        }
        prefs.edit().putString("items", encoded).apply()
    }
}
