/*
 * Click handler bound to one progress row; invoking it passes that row's exercise to
 * onOpenExercise.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.LiftProgressRow

internal class OpenExerciseClick(
    private val onOpenExercise: (ExerciseEntity) -> Unit,
    private val row: LiftProgressRow,
) : () -> Unit {
    override fun invoke() {
        onOpenExercise(row.exercise)
    }
}
