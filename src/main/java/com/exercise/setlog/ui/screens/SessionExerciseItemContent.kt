/*
 * Renders the row for one index of the session exercise list: a divider above every row except the
 * first, then SessionExerciseOpenRow given the item and two remembered handlers. One handler is
 * built from the view model and the item. The other is built from the item and the shared
 * setBeingEdited state that all rows built from this instance hold in common.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal class SessionExerciseItemContent(
    private val items: List<SessionExerciseWithDetails>,
    private val viewModel: SetLogViewModel,
    private val setBeingEdited: MutableState<Pair<SetEntryEntity, ExerciseType>?>
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val details = items[index]
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.5.dp,
                    color = SurfaceOutline.copy(alpha = 0.45f)
                )
            }
            // Because both handlers are keyed on details, a different item at the same index gets
            // fresh handlers, while recompositions with the same item reuse them.
            val onOpen = remember(viewModel, details) { SelectSessionExerciseAction(viewModel, details) }
            val onEdit = remember(details) {
                SetBeingEditedHandler(details, setBeingEdited)
            }
            SessionExerciseOpenRow(details, onOpen, onEdit)
        }
}
