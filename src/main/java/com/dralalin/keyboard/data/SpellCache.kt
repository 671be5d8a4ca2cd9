/*
 * Keeps at most maxSize spell-check results keyed by string, evicting the least recently read or
 * written entry, with each get, set and clear done under one shared lock.
 */
package com.dralalin.keyboard.data

internal class SpellCache(private val maxSize: Int = 64) {
    // Access-ordered map that drops the least recently used entry once maxSize is exceeded
    private val cache = object : LinkedHashMap<String, SpellCheckResult>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SpellCheckResult>?): Boolean {
            // This is checked after every insert: with maxSize 64, a 65th distinct key makes size
            // 65, so the eldest entry is dropped and size returns to 64.
            return size > maxSize
        }
    }
    private val lock = Any()

    operator fun get(key: String): SpellCheckResult? {
        // Reads also lock because, in access order, a get moves the entry and changes the map.
        synchronized(lock) {
            return cache[key]
        }
    }

    operator fun set(key: String, value: SpellCheckResult) {
        synchronized(lock) {
            cache[key] = value
        }
    }

    fun clear() {
        synchronized(lock) {
            cache.clear()
        }
    }
}
