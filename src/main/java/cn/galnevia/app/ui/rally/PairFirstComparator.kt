/*
 * Orders pairs by their Int first element alone, ignoring the second.
 */
package cn.galnevia.app.ui.rally

import kotlin.comparisons.compareValues

internal class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = compareValues(a.first, b.first)
}
