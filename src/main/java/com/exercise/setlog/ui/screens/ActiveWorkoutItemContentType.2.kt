/*
 * Gives a lazy list of routine items a content type per index, and that type is null for every
 * index.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.RoutineItemEntity

private class ActiveWorkoutItemContentType(
    private val items: List<RoutineItemEntity>
) : (Int) -> Any? {
    // Items carry no content type
    override fun invoke(index: Int): Any? = items[index].let { null }
}
