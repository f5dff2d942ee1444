/*
 * Holds the session-level state of the workout log as StateFlows backed by the app's repository
 * and preferences, and runs the actions on it: moving a session to another location, finishing a
 * workout, and showing short toasts that may carry an undo action. The active session is collected
 * eagerly, so methods called from the UI can read it synchronously. Finishing either deletes an
 * empty session or closes it. In both cases it stops the workout timer service and clears the
 * selection, input and undo state. Only one toast is shown at a time, and posting a new one
 * cancels the previous auto-hide job.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.timer.RestTimerService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val app = getApplication<SetLogApp>()
    private val repo = app.repository
    private val prefs = app.appPreferences
    /**
     * Starts as unavailable, so until this holds granted permissions, finishActiveWorkout asks
     * HealthConnectManager for a fresh status instead.
     */
    private val _healthConnectStatus = MutableStateFlow(HealthConnectStatus(unavailable = true))
    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)
    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())
    private val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)
    private val _undoToastEvent = MutableStateFlow<UndoToastEvent?>(null)

    private var undoToastAutoHideJob: Job? = null
    private var workoutTimerAnchoredSessionId: String? = null

    val exercises: StateFlow<List<ExerciseEntity>> = repo.getAllExercises().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Eager sharing keeps value current even with no UI collectors, so the early returns on null
     * reflect a real absence of an active session.
     */
    private val activeSessionEntity: StateFlow<WorkoutSessionEntity?> = repo.getActiveSession().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun changeActiveSessionLocation(location: LocationEntity?) {
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            repo.updateSessionLocation(session.id, location)
            prefs.lastLocationId = location?.id
            // Usage stats are reloaded for the new location, and a null location passes a null id
            // through.
            _usageStats.value = repo.getExerciseUsageStats(location?.id)
        }
    }

    /**
     * Unlike changeActiveSessionLocation, this accepts any session id and leaves the saved
     * location preference and usage stats untouched.
     */
    fun updateSessionLocationById(sessionId: String, location: LocationEntity?) {
        viewModelScope.launch { repo.updateSessionLocation(sessionId, location) }
    }

    fun showNotice(message: String) {
        postUndoToast(message)
    }

    private fun postUndoToast(message: String, onUndo: (() -> Unit)? = null) {
        val event = UndoToastEvent(message = message, onUndo = onUndo)
        _undoToastEvent.value = event
        undoToastAutoHideJob?.cancel()
        // Hides the toast after a while unless a newer one replaced it
        undoToastAutoHideJob = viewModelScope.launch {
            delay(4500)
            // The toast is cleared only if it is still the one this job was started for.
            if (_undoToastEvent.value?.id == event.id) _undoToastEvent.value = null
        }
    }

    fun triggerCurrentUndo() {
        // Does nothing when no toast is showing or when the toast is a plain notice without an
        // undo action.
        val event = _undoToastEvent.value ?: return
        val undo = event.onUndo ?: return
        undoToastAutoHideJob?.cancel()
        // The toast is cleared before the callback runs, so a toast the callback posts itself is
        // not wiped out.
        _undoToastEvent.value = null
        undo()
    }

    fun dismissUndoToast() {
        undoToastAutoHideJob?.cancel()
        _undoToastEvent.value = null
    }

    fun finishActiveWorkout(onFinished: () -> Unit = {}) {
        // No active session means this is a no-op.
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            val details = repo.getSessionWithDetails(session.id)
            // A missing session-details result counts as zero sets, so it takes the discard path.
            val totalSets = details?.exercises?.sumOf { it.sets.size } ?: 0
            if (totalSets == 0) {
                repo.deleteSession(session)
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
                _lastLoggedSetForUndo.value = null
                onFinished()
                showNotice("Empty workout discarded")
                return@launch
            }

            repo.finishSession(session.id)
            // The session is read again after finishSession, so the export sees the finished
            // record.
            val finishedSession = repo.getSessionWithDetails(session.id)
            RestTimerService.stopWorkout(app)
            workoutTimerAnchoredSessionId = null
            _selectedSessionExerciseId.value = null
            _activeInput.value = null
            _lastLoggedSetForUndo.value = null
            onFinished()
            // Cardio exercises named "Run" in any letter case are not counted. For example, a
            // session whose only sets belong to a cardio "Run" gives false, and nothing is
            // exported.
            val hasInAppWork = finishedSession?.exercises?.any { exerciseWithSets ->
                exerciseWithSets.sets.isNotEmpty() &&
                    !(exerciseWithSets.exercise.type == ExerciseType.CARDIO && exerciseWithSets.exercise.name.equals("Run", ignoreCase = true))
            } == true
            if (hasInAppWork && finishedSession != null) {
                // The cached status is checked first, and a fresh status is fetched only when the
                // cache does not show granted permissions.
                val shouldExport = _healthConnectStatus.value.permissionsGranted ||
                    HealthConnectManager.getStatus(app).permissionsGranted
                if (shouldExport) HealthConnectManager.exportStrengthSession(app, finishedSession, true)
            }
            postUndoToast(
                message = "Workout finished",
                onUndo = {
                    viewModelScope.launch {
                        // Undo only reopens the session and clears the selection. It does not
                        // restart the workout timer service that was stopped above.
                        repo.reopenSession(session.id)
                        _selectedSessionExerciseId.value = null
                        _activeInput.value = null
                    }
                }
            )
        }
    }

}
