package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.domain.FuzzyExerciseMatcher
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.timer.RestTimerService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {
    private var workoutTimerAnchoredSessionId: String? = null
    private val app = application as SetLogApp
    private val repo = app.repository
    private val prefs = app.preferencesStore
    /**
     * Eager sharing keeps value current for synchronous search.
     */
    private val exercises: StateFlow<List<ExerciseEntity>> = repo.exercises.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _healthConnectStatus = MutableStateFlow(HealthConnectStatus())
    val activeSessionEntity: StateFlow<WorkoutSessionEntity?> = repo.activeSession.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _selectedHomeLocationId = MutableStateFlow<String?>(null)
    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)

    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())

    fun deleteWorkoutSession(details: WorkoutSessionWithDetails) {
        val session = details.session
        viewModelScope.launch {
            // Captured before the delete so undo can tell whether this was the active session and
            // restore its timer. A deleted session's exercise selection and input are also
            // cleared.
            val shouldStopActiveTimer = activeSessionEntity.value?.id == session.id
            if (shouldStopActiveTimer) {
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
            }
            repo.deleteSession(session)
            // Only finished sessions were written to Health Connect
            session.finishedAt?.let { finishedAt ->
                val hcStatus = if (_healthConnectStatus.value.permissionsGranted) {
                    _healthConnectStatus.value
                } else {
                    HealthConnectManager.getStatus(app)
                }
                if (hcStatus.permissionsGranted) {
                    HealthConnectManager.deleteStrengthSession(app, session.startedAt, finishedAt)
                }
            }
            // The undo callback is not a suspend function, so it starts its own coroutine. It
            // restores the session with its original finishedAt.
            postUndoToast("Workout deleted") {
                viewModelScope.launch {
                    restoreWorkoutSession(details, shouldStopActiveTimer, session, session.finishedAt)
                }
            }
        }
    }

    fun deleteSessionExercise(details: SessionExerciseWithDetails) {
        val sessionExerciseId = details.sessionExercise.id
        viewModelScope.launch {
            // The selection is cleared before the row is deleted so it never points at a removed
            // exercise.
            if (_selectedSessionExerciseId.value == sessionExerciseId) {
                _selectedSessionExerciseId.value = null
            }
            repo.deleteSessionExercise(sessionExerciseId)
            // No sets gives no suffix. Three sets gives "Removed <name> (3 sets)".
            val setLabel = if (details.sets.isEmpty()) "" else " (${details.sets.size} sets)"
            postUndoToast("Removed ${details.exercise.name}$setLabel") {
                viewModelScope.launch {
                    restoreSessionExercise(details, sessionExerciseId)
                }
            }
        }
    }

    fun refreshUsageStats() {
        viewModelScope.launch {
            // Stats follow the active session's location, or the selected home location if no
            // session is active. Both may be null.
            _usageStats.value = repo.getExerciseUsageStats(activeSessionEntity.value?.locationId ?: _selectedHomeLocationId.value)
        }
    }

    /**
     * This runs synchronously on the latest snapshots. Before the first emission the exercise list
     * is empty.
     */
    fun searchExercises(query: String): List<ExerciseSearchResult> {
        return FuzzyExerciseMatcher.search(
            query = query,
            exercises = exercises.value,
            usageStats = _usageStats.value
        )
    }

    fun createExerciseOnly(name: String, type: ExerciseType, onCreated: (ExerciseEntity) -> Unit) {
        viewModelScope.launch {
            // New exercises take the global default rest at creation time.
            val restSeconds = prefs.timerPrefs.value.globalDefaultRestSeconds
            val exercise = repo.createOrGetExercise(name, type, restSeconds)
            onCreated(exercise)
        }
    }

    fun selectOrCreateExercise(
        name: String,
        type: ExerciseType,
        existingExercise: ExerciseEntity? = null,
        routineItemId: String? = null
    ) {
        // Without an active session this does nothing.
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            runSelectOrCreateExercise(existingExercise, name, type, session, routineItemId)
        }
    }

    fun startRoutineExerciseSlot(item: RoutineItemEntity) {
        val session = activeSessionEntity.value ?: return
        // Routine items with no exercise are ignored.
        val exerciseId = item.exerciseId ?: return
        viewModelScope.launch {
            val sessionExercise = repo.addOrSelectExerciseInSession(
                sessionId = session.id,
                exerciseId = exerciseId,
                routineItemId = item.id
            )
            _selectedSessionExerciseId.value = sessionExercise.id
        }
    }

    companion object
}
