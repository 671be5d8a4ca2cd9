package com.dralalin.keyboard.spell

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Process-wide registry of [MariSpellChecker]s, one per dialect, so every
 * caller shares ONE instance per dialect. Loads are synchronized and
 * idempotent.
 *
 * [getOrLoadAsync] preloads on a worker thread and never builds the checker
 * on the caller's thread.
 */
object SharedCheckers {

    private val loaded = ConcurrentHashMap<String, MariSpellChecker>()
    private val lock = Any()
    /**
     * One worker runs preloads one at a time, below normal priority.
     */
    private val loader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mari-dict-loader").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    /** Canonical dialect key (ui/internal labels → file prefix). */
    fun normalize(dialect: String): String = when (dialect) {
        "hill", "mrj" -> "hill"
        "russian", "ru", "rus" -> "russian"
        "english", "en", "eng" -> "english"
        else -> "meadow"
    }

    /** The loaded checker for [dialect], or null if not loaded yet. Non-blocking. */
    fun peek(dialect: String): MariSpellChecker? = loaded[normalize(dialect)]

    /**
     * The checker for [dialect], loading synchronously if needed (may block on
     * first call). Each dialect is loaded only once.
     */
    fun get(context: Context, dialect: String): MariSpellChecker {
        // Unknown labels, including an empty one, fall back to meadow.
        val d = normalize(dialect)
        // Lock-free fast path. The map is re-checked under the lock, so concurrent first calls
        // build each checker once.
        loaded[d]?.let { return it }
        return synchronized(lock) {
            loaded[d] ?: run {
                // The checker is kept for the process, so the application context is used, falling
                // back to the given one when it is null.
                val appCtx = context.applicationContext ?: context
                val checker = when (d) {
                    "english" -> MariSpellChecker.load(
                        appCtx, MariSpellChecker.ENGLISH_AFF, MariSpellChecker.ENGLISH_DIC,
                    )
                    "hill" -> MariSpellChecker
                        .load(appCtx, MariSpellChecker.HILL_AFF, MariSpellChecker.HILL_DIC)
                        .also { it.mergeStems(appCtx, MariSpellChecker.RUSSIAN_BORROWED_DIC) }
                    "russian" -> MariSpellChecker.load(
                        appCtx, MariSpellChecker.RUSSIAN_AFF, MariSpellChecker.RUSSIAN_DIC,
                    )
                    else -> MariSpellChecker
                        .load(appCtx, MariSpellChecker.MEADOW_AFF, MariSpellChecker.MEADOW_DIC)
                        .also { it.mergeStems(appCtx, MariSpellChecker.RUSSIAN_BORROWED_DIC) }
                }
                // Stored only after stems are merged, so peek never returns a half-built checker.
                loaded[d] = checker
                checker
            }
        }
    }

    /**
     * Non-blocking accessor: returns the checker if loaded, otherwise kicks a
     * background preload and returns null.
     */
    fun getOrLoadAsync(context: Context, dialect: String): MariSpellChecker? {
        peek(dialect)?.let { return it }
        val appCtx = context.applicationContext ?: context
        // A failed load is swallowed and leaves nothing cached, so a later call retries. Calls
        // made before loading finishes queue extra tasks that just return the cached checker.
        loader.execute { runCatching { get(appCtx, dialect) } }
        return null
    }
}
