/*
 * Breaks ties of another triple comparator by the first element's length, shorter first.
 */
package com.dralalin.keyboard.data

import kotlin.Triple
import kotlin.comparisons.compareValues

class ThenByLengthComparator(
    private val previous: Comparator<Triple<*, Comparable<*>, *>>
) : Comparator<Triple<*, Comparable<*>, *>> {
    override fun compare(a: Triple<*, Comparable<*>, *>, b: Triple<*, Comparable<*>, *>): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // The cast throws unless first is a String, but only when the previous comparator reports
        // a tie.
        val aWord = a.first as String
        val bWord = b.first as String
        return compareValues(aWord.length, bWord.length)
    }
}
