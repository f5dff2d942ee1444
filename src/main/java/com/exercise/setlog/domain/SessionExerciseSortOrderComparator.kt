/*
 * Sorts session exercises in ascending sortOrder.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.SessionExerciseEntity

import kotlin.comparisons.compareValues

class SessionExerciseSortOrderComparator : Comparator<SessionExerciseEntity> {
    /**
     * Equal sortOrder values compare as 0, so a stable sort such as sortedWith keeps those
     * exercises in their input order.
     */
    override fun compare(a: SessionExerciseEntity, b: SessionExerciseEntity) =
        compareValues(a.sortOrder, b.sortOrder)
}
