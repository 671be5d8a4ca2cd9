/*
 * Orders triples by their second element only; compareValues puts null before any non-null value.
 */
package com.dralalin.keyboard.data

import kotlin.Triple
import kotlin.comparisons.compareValues

class TripleSecondComparator : Comparator<Triple<*, Comparable<*>, *>> {
    override fun compare(
        a: Triple<*, Comparable<*>, *>,
        b: Triple<*, Comparable<*>, *>
    ): Int = compareValues(a.second, b.second)
}
