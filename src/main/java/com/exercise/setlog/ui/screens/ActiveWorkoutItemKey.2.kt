/*
 * Turns a key function that takes an index and its routine item into a key lookup by index alone.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.RoutineItemEntity

private class ActiveWorkoutItemKey(
    private val key: (Int, RoutineItemEntity) -> Any,
    private val items: List<RoutineItemEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
