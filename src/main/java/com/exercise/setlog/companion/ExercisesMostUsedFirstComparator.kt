/*
 * Orders exercises by descending total usage count, looked up by id in a shared stats map. Ties
 * return zero.
 */
package com.exercise.setlog.companion

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseUsageStat

class ExercisesMostUsedFirstComparator<T>(
    internal val usageStats: Map<*, *>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Higher total usage count sorts first; missing stats count as zero.
        val secondStat = usageStats[(second as ExerciseEntity).id] as ExerciseUsageStat?
        val firstStat = usageStats[(first as ExerciseEntity).id] as ExerciseUsageStat?
        return compareValues(secondStat?.totalCount ?: 0, firstStat?.totalCount ?: 0)
    }
}
