package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.timer.ActiveSetTemplate
import com.exercise.setlog.timer.RestTimerService
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.timer.TimerPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Requires the application to be a SetLogApp; any other Application class fails this cast.
     */
    private val app = application as SetLogApp
    private val repo = app.repository

    // ---- Rest timer (live state lives in the shared holder via RestTimerService) ----
    private val timerSnapshot: StateFlow<RestTimerSnapshot> = RestTimerStateHolder.snapshot

    // ---- Active session ----
    private val activeSessionEntity: StateFlow<WorkoutSessionEntity?> =
        repo.getActiveSession().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Both session flows start as null until the repository emits, so callers treat "not loaded
     * yet" the same as "no active session".
     */
    private val activeSessionDetails: StateFlow<WorkoutSessionWithDetails?> =
        repo.getActiveSessionWithDetails().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ---- Active exercise input ----
    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)
    private val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)

    // ---- Exercise history sheet ----
    private val _historySheetExercise = MutableStateFlow<ExerciseEntity?>(null)
    private val _historySheetItems = MutableStateFlow<List<ExerciseHistoryItem>>(emptyList())

    // --- Sets ---

    fun logCurrentSet(startRestAfter: Boolean, finishExerciseAfter: Boolean) {
        val input = _activeInput.value ?: return
        if (!input.canLog) return
        val session = activeSessionEntity.value ?: return
        // The snapshot is captured before the coroutine starts, so the IN_SET check further down
        // sees the phase at tap time, even if finishCurrentExercise has since stopped the timer.
        val snapshot = timerSnapshot.value
        val nowMs = System.currentTimeMillis()
        // An overdue rest means the set began when the rest ran out.
        val setStartedWallMs: Long? = when (snapshot.phase) {
            TimerPhase.IN_SET -> snapshot.setStartedWallMs
            TimerPhase.RESTING -> if (snapshot.isOverdue) snapshot.restEndedWallMs else null
            else -> null
        }
        viewModelScope.launch {
            // Uses the set's own start when known, otherwise the completion time.
            anchorSessionStartIfFirstWork(session, setStartedWallMs ?: nowMs)
            val logged = repo.logSet(
                sessionExerciseId = input.sessionExerciseId,
                exercise = input.exercise,
                rawWeightLbs = input.rawWeightLbs,
                reps = input.reps,
                distanceMiles = input.distanceMiles,
                durationSeconds = input.durationMinutes?.let { (it * 60).toInt() },
                multiplier = input.weightMultiplier,
                offsetLbs = input.weightOffsetLbs,
                note = input.note,
                startedAtMs = setStartedWallMs,
                completedAtMs = nowMs
            )
            _lastLoggedSetForUndo.value = logged
            if (finishExerciseAfter) {
                // Wait until the cached details include the new set, so the exercise is not seen as empty.
                activeSessionDetails.first { details ->
                    details?.orderedExercises
                        ?.firstOrNull { it.sessionExercise.id == input.sessionExerciseId }
                        ?.sets?.isNotEmpty() != false
                }
                finishCurrentExercise()
            }
            if (startRestAfter) {
                RestTimerService.startRest(app, session.id, session.locationNameSnapshot, input.restSeconds)
            } else if (snapshot.phase == TimerPhase.IN_SET) {
                skipRestTimer()
            }
        }
    }

    fun finishCurrentExercise() {
        val snapshot = timerSnapshot.value
        // Only an active rest or set is stopped; other phases leave the service alone.
        if (snapshot.phase == TimerPhase.RESTING || snapshot.phase == TimerPhase.IN_SET) {
            RestTimerService.skipRest(app)
        }
        val activeId = _activeInput.value?.sessionExerciseId
            ?: _selectedSessionExerciseId.value?.takeIf { it != "__NONE__" }
        // The entry is resolved before the input and selection below are cleared, because its id
        // is read from that state.
        val activeEntry = activeId?.let { id ->
            activeSessionDetails.value?.orderedExercises?.firstOrNull { it.sessionExercise.id == id }
        }
        _selectedSessionExerciseId.value = "__NONE__"
        _activeInput.value = null
        // An exercise finished without any logged sets is dropped from the session.
        if (activeEntry != null && activeEntry.sets.isEmpty()) {
            viewModelScope.launch { repo.deleteSessionExercise(activeEntry.sessionExercise.id) }
        }
    }

    fun undoLastLoggedSet() {
        val target = _lastLoggedSetForUndo.value ?: return
        // The undo slot is cleared before the delete is launched, so a second tap cannot delete
        // the same set twice; undo covers only the most recent set.
        _lastLoggedSetForUndo.value = null
        viewModelScope.launch { repo.deleteSet(target) }
    }

    fun dismissUndo() {
        _lastLoggedSetForUndo.value = null
    }

    fun updateExistingSet(
        set: SetEntryEntity,
        rawWeightLbs: Double?,
        reps: Int?,
        distanceMiles: Double?,
        durationSeconds: Int?,
        note: String? = null
    ) {
        // Multiplier and offset are the edited set's own: the active input's when it is that set's
        // exercise, else the calibration logSet gives that exercise at its session's gym.
        val input = _activeInput.value?.takeIf { it.sessionExerciseId == set.sessionExerciseId }
        viewModelScope.launch {
            val (multiplier, offset) = input?.let { it.weightMultiplier to it.weightOffsetLbs }
                ?: repo.resolveSetCalibration(set)
            repo.updateSet(set, rawWeightLbs, reps, distanceMiles, durationSeconds, multiplier, offset, note)
        }
    }

    fun deleteExistingSet(set: SetEntryEntity) {
        viewModelScope.launch { repo.deleteSet(set) }
    }

    // --- Timer ---

    fun startSetTimer() {
        // The notification template is refreshed first so the set timer shows the current
        // exercise.
        syncNotificationTemplate()
        val session = activeSessionEntity.value
        val input = _activeInput.value
        if (session != null) {
            val nowMs = System.currentTimeMillis()
            viewModelScope.launch { anchorSessionStartIfFirstWork(session, nowMs) }
        }
        // The set timer starts even with no session; the session id and location are then null.
        RestTimerService.startSet(
            context = app,
            sessionId = session?.id,
            locationName = session?.locationNameSnapshot,
            targetRestSeconds = input?.restSeconds
        )
    }

    fun adjustRestTimer(deltaSeconds: Int) = RestTimerService.adjustRest(app, deltaSeconds)
    fun skipRestTimer() = RestTimerService.skipRest(app)

    /** Sync the notification template to the current exercise without clearing the timer. */
    private fun syncNotificationTemplate() {
        // With no input or session, the previously stored template is kept unchanged.
        val input = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        RestTimerStateHolder.updateTemplate(
            when (input.exercise.type) {
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    type = input.exercise.type,
                    rawWeightLbs = input.rawWeightLbs,
                    reps = input.reps,
                    distanceMiles = null,
                    durationSeconds = null,
                    restSeconds = input.restSeconds
                )
                // Bodyweight sets carry reps but no weight.
                ExerciseType.BODYWEIGHT -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    type = input.exercise.type,
                    rawWeightLbs = null,
                    reps = input.reps,
                    distanceMiles = null,
                    durationSeconds = null,
                    restSeconds = input.restSeconds
                )
                // Cardio sets carry distance and duration only; minutes are truncated to whole
                // seconds as when logging.
                ExerciseType.CARDIO -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    type = input.exercise.type,
                    rawWeightLbs = null,
                    reps = null,
                    distanceMiles = input.distanceMiles,
                    durationSeconds = input.durationMinutes?.let { (it * 60).toInt() },
                    restSeconds = input.restSeconds
                )
            }
        )
    }

    // --- Exercise history ---

    fun openExerciseHistory(exercise: ExerciseEntity) {
        _historySheetExercise.value = exercise
        viewModelScope.launch {
            _historySheetItems.value = repo.getExerciseHistory(exercise.id)
        }
    }

    fun closeExerciseHistory() {
        _historySheetExercise.value = null
    }

    // --- Gym Detection ---

    private fun maybeNotifyRecoveredWorkouts(gymName: String, recoveredCount: Int) {
        // No toast when nothing was matched; the word is singular only for exactly one workout.
        if (recoveredCount > 0) {
            postUndoToast(
                "Matched $recoveredCount past ${if (recoveredCount == 1) "workout" else "workouts"} to $gymName",
                null
            )
        }
    }

    companion object
}
