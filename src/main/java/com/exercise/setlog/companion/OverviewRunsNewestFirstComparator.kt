/*
 * Sorts run records by descending startedAt by comparing the second argument's start time against
 * the first's.
 */
package com.exercise.setlog.companion

import com.exercise.setlog.data.model.RunRecordEntity

class OverviewRunsNewestFirstComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as RunRecordEntity).startedAt, (first as RunRecordEntity).startedAt)
    }
}
