/*
 * Shows one filter chip per ExerciseType in a flow row. Clicking a chip writes its type into the
 * shared state. A chip is drawn selected when its type equals the state's value, so exactly one
 * chip is highlighted at a time.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.exercise.setlog.data.model.ExerciseType

internal class FuzzyExerciseTypeChips(
    private val newExerciseType: MutableState<ExerciseType>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Chips() {
        ExerciseType.entries.forEach { type ->
            FilterChip(
                selected = newExerciseType.value == type,
                onClick = remember(type) {
                    {
                        // This lambda is remembered per type, so recompositions reuse it; the
                        // write then moves the selection to this chip.
                        newExerciseType.value = type
                    }
                },
                label = { FuzzyExerciseTypeLabel(type = type) }
            )
        }
    }
}

@Composable
private fun FuzzyExerciseTypeLabel(type: ExerciseType) {
    Text(type.label)
}
