package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineWithItems

/** Re-save a previously deleted routine together with its items. */
suspend fun SetLogViewModel.restoreRoutine(details: RoutineWithItems) {
    // Items are restored in the same call as the routine.
    repo.restoreRoutineWithItems(details)
}
