package com.dralalin.keyboard.ui.keyboard

/** Debug recomposition counters of the keyboard root, candidate bar and keys, logged by typeTimed. */
object PerfCounters {
    var root = 0
    var bar = 0
    var keys = 0

    fun dump(): String = "recompositions root=$root bar=$bar keys=$keys"
}
