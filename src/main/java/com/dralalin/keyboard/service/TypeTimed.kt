package com.dralalin.keyboard.service

import android.os.SystemClock
import android.util.Log

import com.dralalin.keyboard.ui.keyboard.PerfCounters

import kotlinx.coroutines.delay

// Types `text` one char per step with `delayMs` between keystrokes, timing only the
// handler body, and logs avg/p95/max per 250 chars. '\n' is enter, ' ' is space and
// '<' is backspace. Dump goes to logcat tag MariPerf.
suspend fun MariInputMethodService.typeTimed(text: String, delayMs: Long) {
    val t0 = SystemClock.elapsedRealtime()
    val buckets = mutableListOf<Long>()
    for (i in text.indices) {
        val c = text[i]
        val start = System.nanoTime()
        when (c) {
            '\n' -> handleActionClick("enter")
            ' ' -> handleActionClick("space")
            '<' -> handleActionClick("backspace")
            else -> handleKeyClick(c.toString())
        }
        // Microseconds for the handler call only; the delay below is not measured.
        buckets += (System.nanoTime() - start) / 1000
        // The last partial bucket is flushed at the final char, so no sample goes unlogged.
        if (buckets.size == 250 || i == text.lastIndex) {
            buckets.sort()
            val avg = buckets.average().toLong()
            // Sorted above so this index is the p95. For 250 samples it reads index 236. A single
            // sample would give -1, clamped to 0.
            val p95 = buckets[(buckets.size * 95 / 100 - 1).coerceAtLeast(0)]
            val max = buckets.last()
            Log.i("MariPerf", "chars ${i + 1}: key-handler us avg=$avg p95=$p95 max=$max")
            buckets.clear()
        }
        delay(delayMs)
    }
    Log.i(
        "MariPerf",
        PerfCounters.dump() + " windowRelayouts=" + keyboardHost?.windowRelayouts +
            " localRelayouts=" + keyboardHost?.localRelayouts,
    )
    Log.i(
        "MariPerf",
        "typed ${text.length} chars in ${SystemClock.elapsedRealtime() - t0} ms",
    )
}
