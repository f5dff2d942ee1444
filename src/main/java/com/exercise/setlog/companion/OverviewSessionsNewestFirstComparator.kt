/*
 * Sorts sessions newest first: the arguments are swapped in compareValues, so a later
 * session.startedAt comes first.
 */
package com.exercise.setlog.companion

import com.exercise.setlog.data.model.WorkoutSessionWithDetails

class OverviewSessionsNewestFirstComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues(
            (second as WorkoutSessionWithDetails).session.startedAt,
            (first as WorkoutSessionWithDetails).session.startedAt
        )
    }
}
