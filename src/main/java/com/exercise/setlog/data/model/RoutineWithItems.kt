/*
 * Room loads a routine together with every item whose routineId equals the routine's id, and
 * callers can read those items sorted by sortOrder.
 */
package com.exercise.setlog.data.model

import androidx.room.Embedded
import androidx.room.Relation

data class RoutineWithItems(
    @Embedded val routine: RoutineEntity,
    @Relation(parentColumn = "id", entityColumn = "routineId")
    val items: List<RoutineItemEntity>
) {
    /**
     * The list is sorted again on every read, and items with equal sortOrder keep their loaded
     * order.
     */
    val orderedItems: List<RoutineItemEntity>
        get() = items.sortedBy { it.sortOrder }
}
