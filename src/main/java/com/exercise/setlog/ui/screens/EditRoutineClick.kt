/*
 * Wraps a routine row's click as a no-argument function that forwards r's id to onEditRoutine.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.RoutineEntity

/** Row click lambda in [RoutinesManageScreen]. */
internal class EditRoutineClick(
    private val onEditRoutine: (String) -> Unit,
    private val r: RoutineEntity,
) : Function0<Unit> {
    override fun invoke() {
        onEditRoutine(r.id)
    }
}
