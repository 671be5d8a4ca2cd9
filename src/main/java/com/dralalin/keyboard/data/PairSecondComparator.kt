/*
 * Orders pairs by their Int second value alone, ignoring the first.
 */
package com.dralalin.keyboard.data

import kotlin.Pair
import kotlin.comparisons.compareValues

class PairSecondComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>) = compareValues(a.second, b.second)
}
