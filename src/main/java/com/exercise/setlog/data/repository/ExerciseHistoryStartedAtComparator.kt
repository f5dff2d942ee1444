/*
 * Orders exercise history items newest first by comparing their sessions' startedAt values in
 * reverse.
 */
package com.exercise.setlog.data.repository

import com.exercise.setlog.data.model.ExerciseHistoryItem

private class ExerciseHistoryStartedAtComparator<T> : Comparator<ExerciseHistoryItem> {
    override fun compare(a: ExerciseHistoryItem, b: ExerciseHistoryItem): Int =
        compareValues(b.session.startedAt, a.session.startedAt)
}
