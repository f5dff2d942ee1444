/*
 * Click function that moves the routine at idx one place up and hands the whole new id order to
 * reorderRoutines.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/** Move-up [IconButton] onClick. */
internal class MoveUpAction(
    private val idx: Int,
    private val list: List<RoutineProgress>,
    private val viewModel: SetLogViewModel,
) : Function0<Unit> {
    override fun invoke() {
        // The first row does nothing.
        if (idx > 0) {
            val ids = list.map { it.routineWithItems.routine.id }.toMutableList()
            // For example, [A,B,C] with idx 2 becomes [A,C,B].
            val s = ids.removeAt(idx)
            ids.add(idx - 1, s)
            viewModel.reorderRoutines(ids)
        }
    }
}
