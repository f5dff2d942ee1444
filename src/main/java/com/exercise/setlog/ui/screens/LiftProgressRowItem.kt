/*
 * Renders the lift progress row at a given index as a card, binding the shared open callback to
 * that specific row.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.exercise.setlog.domain.LiftProgressRow

internal class LiftProgressRowItem(
    private val items: List<LiftProgressRow>,
    private val onOpenExercise: (LiftProgressRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]

        // Keyed on both the callback and the row, so the click lambda is rebuilt only when either
        // one changes.
        val openExercise: () -> Unit = remember(onOpenExercise, row) { { onOpenExercise(row) } }

        LiftProgressRowCard(row = row, onOpenExercise = openExercise)
    }
}
