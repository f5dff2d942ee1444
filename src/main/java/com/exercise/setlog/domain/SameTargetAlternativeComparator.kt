/*
 * Sorts pairs by their Int second value, highest first, because compareValues gets the arguments
 * swapped.
 */
package com.exercise.setlog.domain

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class SameTargetAlternativeComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(p0: Pair<T, Int>?, p1: Pair<T, Int>?): Int =
        compareValues(p1!!.second, p0!!.second)
}
