package com.dralalin.keyboard.premium

import android.content.Context
import android.content.SharedPreferences

/**
 * On-device typing statistics.
 *
 * Counts words typed, auto-corrections applied, undone corrections, and a tally of the
 * most-corrected word pairs ("teh → the"). Counters are updated in memory; [flush] writes
 * them to the [Store] only when something changed.
 */
class TypingStats(private val store: Store) {

    /** Where the stats live. */
    interface Store {
        /** Read the persisted stats blob, or null if none. */
        fun read(): String?
        /** Persist the stats blob. */
        fun write(v: String)
    }

    /** The production convenience constructor: stats persisted in app-private SharedPreferences. */
    constructor(context: Context) : this(object : Store {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences("mari_keyboard_stats", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString("stats", null)
        override fun write(v: String) {
            // apply() commits in memory at once and writes to disk in the background, so write()
            // returns before the data reaches disk.
            prefs.edit().putString("stats", v).apply()
        }
    })

    var wordsTyped = 0
        private set
    var autoCorrections = 0
        private set

    /** Auto-corrections the user reverted. */
    var undoneCorrections = 0
        private set

    /** "original→corrected" → count. */
    private val corrected: HashMap<String, Int> = HashMap()

    @Volatile
    private var dirty = false

    init {
        // Runs before any mutator can be called. dirty stays false, so a flush() right after
        // construction writes nothing.
        load()
    }

    /** An auto-correction replaced [original] with [corrected]. */
    @Synchronized
    fun onAutoCorrection(original: String, corrected: String) {
        autoCorrections++
        // Keyed lowercased as original→corrected; capped at 500 entries by evicting the
        // least frequent one.
        val key = "${original.lowercase()}→${corrected.lowercase()}"
        this.corrected[key] = (this.corrected[key] ?: 0) + 1
        // The new key already counts toward the 501 entries, so a fresh pair with count 1 can
        // itself be the one evicted. Ties go to whichever minimum the HashMap iterates first.
        if (this.corrected.size > 500) {
            this.corrected.minByOrNull { it.value }?.let { this.corrected.remove(it.key) }
        }
        dirty = true
    }

    /** A correction was undone. */
    @Synchronized
    fun onUndo() {
        undoneCorrections++
        dirty = true
    }

    /** Share of auto-corrections the user kept, in percent; 100 before the first one. */
    fun accuracyPercent(): Int = if (autoCorrections == 0) 100 else 100 - undoneCorrections * 100 / autoCorrections

    /** The most frequent correction keys with their counts, most frequent first. */
    @Synchronized
    fun topCorrected(limit: Int = 10): List<Pair<String, Int>> =
        corrected.entries.sortedByDescending { it.value }.take(limit).map { it.key to it.value }

    @Synchronized
    fun onWord() {
        wordsTyped++
        dirty = true
    }

    @Synchronized
    fun reset() {
        wordsTyped = 0
        autoCorrections = 0
        undoneCorrections = 0
        corrected.clear()
        dirty = true
        // dirty is forced true, so the write happens even if every counter was already zero.
        flush()
    }

    /** Writes the stats to the store if anything changed since the last write. */
    @Synchronized
    fun flush() {
        if (!dirty) return
        dirty = false
        // One tab-separated record per line, e.g. "w\t120\na\t7\nu\t2\nc\tteh→the\t5\n".
        val sb = StringBuilder()
        sb.append("w\t").append(wordsTyped).append('\n')
        sb.append("a\t").append(autoCorrections).append('\n')
        sb.append("u\t").append(undoneCorrections).append('\n')
        // load() accepts "c" lines with exactly three fields only, so a key containing a tab is
        // dropped on reload.
        corrected.forEach { (k, c) -> sb.append("c\t").append(k).append('\t').append(c).append('\n') }
        store.write(sb.toString())
    }

    private fun load() {
        val raw = store.read() ?: return
        // The trailing newline yields an empty last line. That line, and any unknown tag, is
        // ignored. An unparsable count becomes 0 for w/a/u and is skipped for c.
        raw.lineSequence().forEach { line ->
            val p = line.split('\t')
            when (p.firstOrNull()) {
                "w" -> wordsTyped = p.getOrNull(1)?.toIntOrNull() ?: 0
                "a" -> autoCorrections = p.getOrNull(1)?.toIntOrNull() ?: 0
                "u" -> undoneCorrections = p.getOrNull(1)?.toIntOrNull() ?: 0
                "c" -> if (p.size == 3) p[2].toIntOrNull()?.let { corrected[p[1]] = it }
            }
        }
    }
}
