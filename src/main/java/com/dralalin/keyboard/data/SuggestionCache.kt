/*
 * Keeps at most maxSize suggestion lists keyed by string, dropping the least recently used list
 * once the limit is passed, and locks every get, set and clear on one object.
 */
package com.dralalin.keyboard.data

internal class SuggestionCache(private val maxSize: Int = 180) {
    // Access-ordered map that drops the least recently used entry once maxSize is exceeded
    private val cache = object : LinkedHashMap<String, List<SuggestionItem>>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SuggestionItem>>?): Boolean {
            // With the default 180, storing a 181st distinct key removes the entry touched longest
            // ago.
            return size > maxSize
        }
    }
    private val lock = Any()

    operator fun get(key: String): List<SuggestionItem>? {
        // A get counts as a use and reorders the map, which is why reads need the lock too.
        synchronized(lock) {
            return cache[key]
        }
    }

    operator fun set(key: String, value: List<SuggestionItem>) {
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
