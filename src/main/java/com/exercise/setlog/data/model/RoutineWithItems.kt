package com.exercise.setlog.data.model

data class RoutineWithItems(
    val routine: RoutineEntity,
    val items: List<RoutineItemEntity>
) {
    /**
     * Sorts a new copy on every access; equal sortOrder values keep their order in items.
     */
    val orderedItems: List<RoutineItemEntity>
        get() = items.sortedBy { it.sortOrder }
}
