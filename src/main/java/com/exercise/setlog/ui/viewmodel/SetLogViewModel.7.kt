/*
 * Holds the view model's routine actions and its editors for the set being entered. Routine save,
 * delete, reorder and session-to-routine calls launch repository work on viewModelScope and report
 * back through callbacks or an undo toast. The input editors share one pattern: read _activeInput,
 * stop if it is null, then write back a copy with the changed field clamped to a floor or range.
 * Most of them then call syncNotificationTemplate so the notification matches the edited values;
 * cycleWeightStep instead saves the step through persistEquipmentProfile, and the rest toggle
 * writes only the input.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.repository.WorkoutRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode

// This file shows one part of the SetLogViewModel class: the routine save, delete and reorder
// actions, the session-to-routine actions, and the functions that step and edit the active input.
// Used here, declared in other parts:
//   fun postUndoToast(message: String, onUndo: () -> Unit)
//   fun persistEquipmentProfile(...) with four optional parameters; the third is weightStep
//   fun syncNotificationTemplate()
class SetLogViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = AppContainer.repository(application)
    /**
     * Home screen routine choice. It starts as AutoRecommended, and deleteRoutine falls back to
     * that value when the chosen routine is removed.
     */
    private val _homeRoutineSelection = MutableStateFlow<HomeRoutineSelection>(HomeRoutineSelection.AutoRecommended)
    /**
     * Id recorded by selectExistingSessionExercise; null means nothing has been picked.
     */
    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)
    /**
     * The set being entered. While it is null, every edit function below returns without doing
     * anything.
     */
    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)

    fun saveRoutine(
        existingId: String?,
        name: String,
        kind: RoutineKind,
        scheduledDaysMask: Int,
        targetPerWeek: Int,
        targetDistanceMiles: Double?,
        targetDurationMinutes: Int?,
        targetPaceSecondsPerMile: Int?,
        items: List<RoutineItemEntity>,
        onSaved: (RoutineEntity) -> Unit
    ) {
        // viewModelScope runs on the main dispatcher, so onSaved receives the repository's saved
        // entity there, after the write returns.
        viewModelScope.launch {
            val saved = repo.saveRoutine(
                existingId = existingId,
                name = name,
                kind = kind,
                scheduledDaysMask = scheduledDaysMask,
                targetPerWeek = targetPerWeek,
                targetDistanceMiles = targetDistanceMiles,
                targetDurationMinutes = targetDurationMinutes,
                targetPaceSecondsPerMile = targetPaceSecondsPerMile,
                items = items
            )
            onSaved(saved)
        }
    }

    fun deleteRoutine(details: RoutineWithItems) {
        viewModelScope.launch {
            // The selection is reset before the delete so home never points at a removed routine.
            // With Specific("a"), deleting "a" gives AutoRecommended, while deleting "b" leaves
            // the selection alone.
            val specific = _homeRoutineSelection.value as? HomeRoutineSelection.Specific
            if (specific?.routineId == details.routine.id) {
                _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
            }
            repo.deleteRoutine(details.routine)
            // The toast callback is not suspending, so it launches its own coroutine. It restores
            // from the details captured before deletion, but the home selection stays reset.
            postUndoToast("Deleted routine “${details.routine.name}”") {
                viewModelScope.launch {
                    undoDeleteRoutine(details)
                }
            }
        }
    }

    fun reorderRoutines(orderedRoutineIds: List<String>) {
        // The order is handed over exactly as given, and nothing is reported back.
        viewModelScope.launch { repo.reorderRoutines(orderedRoutineIds) }
    }


    fun createRoutineFromSession(
        details: WorkoutSessionWithDetails,
        routineName: String,
        onSaved: (RoutineEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            // With the default onSaved, the result is simply dropped.
            createRoutineFromSessionSuspend(details, routineName, onSaved)
        }
    }

    fun saveSessionAsRoutine(details: WorkoutSessionWithDetails, name: String) {
        // A name of only spaces becomes "" here and returns before any work is launched. Only the
        // trimmed text is saved.
        val trimmed = name.trim()
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            saveSessionAsRoutineSuspend(details, trimmed)
        }
    }

    fun selectExistingSessionExercise(sessionExerciseId: String) {
        _selectedSessionExerciseId.value = sessionExerciseId
    }

    fun updateWeight(newWeight: Double?) {
        val current = _activeInput.value ?: return
        // Null clears the weight, and a negative entry is stored as 0.0.
        _activeInput.value = current.copy(rawWeightLbs = newWeight?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun stepWeight(direction: Int) {
        val current = _activeInput.value ?: return
        val base = current.rawWeightLbs ?: 0.0
        // An empty weight counts as 0, and direction scales the step. A weight of 20 with step 5
        // and direction -1 gives 15, while 2.5 with the same step gives 0.0.
        val next = (base + (direction * current.weightStep)).coerceAtLeast(0.0)
        _activeInput.value = current.copy(rawWeightLbs = next)
        syncNotificationTemplate()
    }

    fun cycleWeightStep() {
        val current = _activeInput.value ?: return
        val steps = listOf(2.5, 5.0, 10.0, 15.0)
        // An unknown step gives -1 here, so the cycle restarts at the first step.
        val currentIndex = steps.indexOfFirst { it == current.weightStep }
        // A step of 15.0 is at index 3, so (3+1)%4 = 0 wraps back to 2.5.
        val nextStep = steps[(currentIndex + 1) % steps.size]
        _activeInput.value = current.copy(weightStep = nextStep)
        // The weight itself is unchanged, so only the profile is saved and the notification is not
        // synced.
        persistEquipmentProfile(weightStep = nextStep)
    }

    fun updateReps(newReps: Int?) {
        val current = _activeInput.value ?: return
        // Null clears the reps, and a negative entry becomes 0.
        _activeInput.value = current.copy(reps = newReps?.coerceAtLeast(0))
        syncNotificationTemplate()
    }

    fun stepReps(direction: Int) {
        val current = _activeInput.value ?: return
        // Empty reps start from 0, so stepping down from 0 stays at 0.
        val next = ((current.reps ?: 0) + direction).coerceAtLeast(0)
        _activeInput.value = current.copy(reps = next)
        syncNotificationTemplate()
    }

    fun updateDistance(miles: Double?) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(distanceMiles = miles?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    /** Steps the distance by [deltaMiles], truncated to two decimals and kept at zero or above. */
    fun stepDistance(deltaMiles: Double) {
        val current = _activeInput.value ?: return
        // BigDecimal.valueOf goes through the Double's decimal text, so 0.1 + 0.2 adds to exactly
        // 0.3 before truncation.
        val nextRaw = BigDecimal.valueOf(current.distanceMiles ?: 0.0).add(BigDecimal.valueOf(deltaMiles))
        // RoundingMode.DOWN truncates toward zero rather than rounding, so 1.237 miles becomes 1.23. A
        // negative sum truncates toward zero and is then raised to 0.
        val next = nextRaw.setScale(2, RoundingMode.DOWN).toDouble()
        _activeInput.value = current.copy(distanceMiles = next.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun updateDurationMinutes(mins: Double?) {
        val current = _activeInput.value ?: return
        // Unlike distance, typed durations are not truncated to a fixed number of decimals.
        _activeInput.value = current.copy(durationMinutes = mins?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun stepDurationMinutes(deltaMins: Double) {
        val current = _activeInput.value ?: return
        val base = current.durationMinutes ?: 0.0
        // Empty duration plus 5 gives 5.0, and 2.0 minus 5 is clamped to 0.0.
        _activeInput.value = current.copy(durationMinutes = (base + deltaMins).coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun toggleCardioIntervalRest(enabled: Boolean) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(cardioIntervalRest = enabled)
    }

    fun updateRestSeconds(seconds: Int) {
        val current = _activeInput.value ?: return
        // The value is held to 15..600 seconds, so 5 becomes 15 and 900 becomes 600.
        val next = seconds.coerceIn(15, 600)
        _activeInput.value = current.copy(restSeconds = next)
        viewModelScope.launch {
            // The clamped value is also saved as this exercise's default rest. The in-memory input
            // is updated first, without waiting for this write.
            repo.updateExerciseDefaultRest(current.exercise.id, next)
        }
        syncNotificationTemplate()
    }

    fun applyGhostHint() {
        val current = _activeInput.value ?: return
        // Without a suggestion or a ghost hint, nothing changes.
        val hint = current.suggestion?.ghostHint ?: return
        // Each hint field replaces its value only when non-null, and hint values are not clamped.
        val nextLbs = hint.rawWeightLbs ?: current.rawWeightLbs
        val nextReps = hint.reps ?: current.reps
        val nextMiles = hint.distanceMiles ?: current.distanceMiles
        // The hint stores seconds, so 90 becomes 1.5 minutes.
        val nextMins = hint.durationSeconds?.let { it / 60.0 } ?: current.durationMinutes
        _activeInput.value = current.copy(
            rawWeightLbs = nextLbs,
            reps = nextReps,
            distanceMiles = nextMiles,
            durationMinutes = nextMins
        )
        syncNotificationTemplate()
    }

}
