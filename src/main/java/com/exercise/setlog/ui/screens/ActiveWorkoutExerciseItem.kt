/*
 * Adds one lazy-list item showing the active exercise's context section, and turns each user
 * action in it into either a write to one of the caller's state holders or a call on the view
 * model. The caller owns these MutableState values and decides what to show from them; this item
 * only sets them.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal fun LazyListScope.activeExerciseItem(
    input: ActiveExerciseInput,
    details: SessionExerciseWithDetails?,
    viewModel: SetLogViewModel,
    timer: State<RestTimerSnapshot>,
    sessionDetails: State<WorkoutSessionWithDetails?>,
    showExerciseOptions: MutableState<Boolean>,
    noteDialogState: MutableState<NoteDialogState?>,
    showEquipmentDialog: MutableState<Boolean>,
    setBeingEdited: MutableState<Pair<SetEntryEntity, ExerciseType>?>
) {
    item {
        // Callbacks are wrapped in remember so the section gets the same lambda instances across
        // recompositions. The ones keyed on input or viewModel are rebuilt when that value
        // changes, because they capture it.
        ActiveExerciseContextSection(
            input = input,
            timerSnapshot = timer.value,
            orderedSets = details?.orderedSets ?: emptyList(),
            hasLocation = sessionDetails.value?.session?.locationId != null,
            onOpenOptions = remember { { showExerciseOptions.value = true } },
            onOpenHistory = remember(viewModel, input) { { viewModel.openExerciseHistory(input.exercise) } },
            onEditPinnedNote = remember(input) { { noteDialogState.value = NoteDialogState(input.pinnedCues, true, true) } },
            onEditSessionNote = remember(input) { { noteDialogState.value = NoteDialogState(input.sessionNote, false, true) } },
            onChangeEquipment = remember { { showEquipmentDialog.value = true } },
            onDismissAnomaly = remember(viewModel) { { viewModel.dismissCurrentAnomaly() } },
            onEditSet = remember(input) { { set: SetEntryEntity -> setBeingEdited.value = set to input.exercise.type } },
            onApplyPrevious = remember(viewModel) { { prevSet: SetEntryEntity -> viewModel.applySetFromLastSession(prevSet) } }
        )
    }
}
