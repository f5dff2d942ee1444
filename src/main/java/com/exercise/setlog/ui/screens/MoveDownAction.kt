/*
 * Click function that moves the routine at idx one place down and hands the whole new id order to
 * reorderRoutines.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/** Move-down [IconButton] onClick. */
internal class MoveDownAction(
    private val idx: Int,
    private val list: List<RoutineProgress>,
    private val viewModel: SetLogViewModel,
) : Function0<Unit> {
    override fun invoke() {
        // The last row does nothing, and so does an empty list.
        if (idx < list.lastIndex) {
            val ids = list.map { it.routineWithItems.routine.id }.toMutableList()
            // For example, [A,B,C] with idx 0 becomes [B,A,C].
            val s = ids.removeAt(idx)
            ids.add(idx + 1, s)
            viewModel.reorderRoutines(ids)
        }
    }
}
