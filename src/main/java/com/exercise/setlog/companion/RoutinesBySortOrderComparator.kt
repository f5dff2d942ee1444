/*
 * Sorts routines by ascending routine.sortOrder. Any argument that is not a RoutineWithItems
 * throws ClassCastException at the cast.
 */
package com.exercise.setlog.companion

import com.exercise.setlog.data.model.RoutineWithItems

class RoutinesBySortOrderComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues(
            (first as RoutineWithItems).routine.sortOrder,
            (second as RoutineWithItems).routine.sortOrder
        )
    }
}
