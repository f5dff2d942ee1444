/*
 * Sorts set entries in ascending setIndex.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.SetEntryEntity

import kotlin.comparisons.compareValues

class SetEntryIndexComparator : Comparator<SetEntryEntity> {
    /**
     * Ties return 0, so stable sorts keep entries sharing a setIndex in input order.
     */
    override fun compare(a: SetEntryEntity, b: SetEntryEntity) =
        compareValues(a.setIndex, b.setIndex)
}
