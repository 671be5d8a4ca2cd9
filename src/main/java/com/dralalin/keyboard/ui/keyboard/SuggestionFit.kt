package com.dralalin.keyboard.ui.keyboard

/** Widths of the candidate slots and the fitting of a word into its slot. */
object SuggestionFit {
    /** Smallest text scale before a word is cut with an ellipsis. */
    private const val MIN_SCALE = 0.7f

    class Fit(val text: String, val scale: Float)

    /** The slot under [x], or -1 on a divider or past the last slot. */
    fun slotAt(x: Float, widths: List<Float>, dividerPx: Float): Int {
        var left = 0f
        for ((i, w) in widths.withIndex()) {
            if (x >= left && x < left + w) return i
            left += w + dividerPx
        }
        return -1
    }

    /**
     * Splits [total] among the slots: each filled slot needs its natural width plus [pad]; what is
     * left over is shared evenly, and when the needs exceed the total they shrink in proportion.
     */
    fun allocate(natural: List<Float>, total: Float, pad: Float): List<Float> {
        if (natural.isEmpty() || total <= 0f) return natural.map { 0f }
        val need = natural.map { if (it > 0f) it + pad else 0f }
        val sum = need.sum()
        if (sum > total) return need.map { it * total / sum }
        val extra = (total - sum) / natural.size
        return need.map { it + extra }
    }

    /** [word] at full size when it fits [maxPx], else scaled down, and below MIN_SCALE also cut. */
    fun fit(word: String, maxPx: Float, measure: (String) -> Float): Fit {
        val width = measure(word)
        if (word.isEmpty() || width <= maxPx) return Fit(word, 1f)
        if (width * MIN_SCALE <= maxPx) return Fit(word, maxPx / width)
        var n = word.length - 1
        while (n > 1 && measure(word.take(n) + "…") * MIN_SCALE > maxPx) n--
        return Fit(word.take(n) + "…", MIN_SCALE)
    }
}
