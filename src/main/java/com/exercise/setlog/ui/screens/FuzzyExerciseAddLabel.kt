/*
 * Renders a semibold prompt offering to add the trimmed text as a new exercise, tagged with the
 * label of the exercise type currently held in the shared mutable state.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.exercise.setlog.data.model.ExerciseType

internal class FuzzyExerciseAddLabel(
    private val trimmed: String,
    private val newExerciseType: MutableState<ExerciseType>
) {
    @Composable
    fun RowScope.Label() {
        // Reading newExerciseType.value during composition makes this text recompose whenever that
        // state changes.
        Text(
            text = "Add \"$trimmed\" (${newExerciseType.value.label})",
            fontWeight = FontWeight.SemiBold
        )
    }
}
