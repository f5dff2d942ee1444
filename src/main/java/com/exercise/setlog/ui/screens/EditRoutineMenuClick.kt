/*
 * No-argument click function for the row's edit action; invoking it passes r's id to
 * onEditRoutine.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.RoutineEntity

/** Edit-routine onClick in the routine row. */
internal class EditRoutineMenuClick(
    private val onEditRoutine: (String) -> Unit,
    private val r: RoutineEntity,
) : Function0<Unit> {
    override fun invoke() {
        onEditRoutine(r.id)
    }
}
