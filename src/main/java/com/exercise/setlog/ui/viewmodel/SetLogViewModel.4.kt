package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.timer.RestTimerService
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.TimerPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SetLogViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Fails with a cast error unless the application class is SetLogApp.
     */
    private val app = application as SetLogApp
    private val repo = app.repository
    private val prefs = app.preferences
    private val _activeOutdoorRunGoal = MutableStateFlow<RoutineEntity?>(null)
    private val _homeRoutineSelection = MutableStateFlow<HomeRoutineSelection>(
        HomeRoutineSelection.AutoRecommended
    )
    /**
     * Shared eagerly so resumeActiveWorkout can read the current session synchronously. Until the
     * first emission the value is null and resuming does nothing.
     */
    private val activeSessionEntity = repo.activeSessionFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )

    private val timerSnapshot = RestTimerService.timerState.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = RestTimerSnapshot(null, 90L, 90L, 0, com.exercise.setlog.timer.TimerPhase.STOPPED, null, null)
    )
    private var workoutTimerAnchoredSessionId: String? = null
    private val _selectedHomeLocationId = MutableStateFlow<String?>(null)

    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)

    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())
    private val _lastGpsCoordinates = MutableStateFlow<Coordinates?>(null)

    fun startNewWorkout(onStarted: () -> Unit, onOpenOutdoorRun: (() -> Unit)? = null) {
        viewModelScope.launch {
            // An open session is always reused. Starting a second one is never attempted while one
            // is active.
            val activeSession = repo.getActiveSession()
            if (activeSession != null) {
                RestTimerService.startWorkout(app, activeSession.id, activeSession.locationNameSnapshot)
                onStarted()
                return@launch
            }
            val selectedLocation = _selectedHomeLocationId.value?.let { repo.getLocationById(it) }
            val resolved = resolveSelectedHomeRoutine()
            val routine = resolved?.routine
            // A run routine without a chosen location opens the outdoor run screen instead.
            if (routine?.routineKind == RoutineKind.RUN && selectedLocation == null && onOpenOutdoorRun != null) {
                // The outdoor run screen reads the routine from here. No session is created on
                // this path.
                _activeOutdoorRunGoal.value = routine
                _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
                warmUpPreciseGps(keepAlive = true)
                onOpenOutdoorRun()
                return@launch
            }

            // Reuse cached coordinates when present. A fresh fix is cached so later starts,
            // including treadmill runs, skip the lookup.
            val coords = _lastGpsCoordinates.value ?: LocationInferenceHelper
                .getQuickCurrentCoordinates(app, 120_000L, 1500L)
                ?.also { _lastGpsCoordinates.value = it }

            val session = repo.startSession(selectedLocation, resolved?.routine, coordinates = coords)
            // Cleared so the workout timer anchors to the new session rather than a previous one.
            workoutTimerAnchoredSessionId = null
            prefs.setLastLocationId(selectedLocation?.id)
            _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
            _usageStats.value = repo.getExerciseUsageStats(selectedLocation?.id)

            val firstRoutineItem = resolved?.orderedItems?.firstOrNull()
            // A non-run routine preselects its first item when that item has an exercise.
            // Otherwise this falls through to starting with nothing selected.
            if (routine?.routineKind != RoutineKind.RUN) {
                val firstExerciseId = firstRoutineItem?.exerciseId
                if (firstRoutineItem != null && firstExerciseId != null) {
                    val sessionExercise = repo.addOrSelectExerciseInSession(
                        sessionId = session.id,
                        exerciseId = firstExerciseId,
                        routinePlanItemId = firstRoutineItem.id
                    )
                    _selectedSessionExerciseId.value = sessionExercise.id
                    RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
                    onStarted()
                    return@launch
                }
            }

            // Reached for a run routine only when a location is chosen or no outdoor run callback
            // was given.
            if (routine?.routineKind == RoutineKind.RUN) {
                val runExercise = repo.createOrGetExercise(
                    name = "Run",
                    type = ExerciseType.CARDIO,
                    defaultRestSeconds = 60
                )
                val sessionExercise = repo.addOrSelectExerciseInSession(
                    sessionId = session.id,
                    exerciseId = runExercise.id
                )
                _selectedSessionExerciseId.value = sessionExercise.id
                RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
                onStarted()
                return@launch
            }

            // Cleared so an exercise from an earlier session does not stay selected.
            _selectedSessionExerciseId.value = null
            RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
            onStarted()
        }
    }

    fun startTreadmillRunSession(onStarted: () -> Unit) {
        viewModelScope.launch {
            val routine = _activeOutdoorRunGoal.value
            // Reuses an open session. A new one uses only cached coordinates and never waits for
            // GPS.
            var session = repo.getActiveSession()
            if (session == null) {
                val selectedLocation = _selectedHomeLocationId.value?.let { repo.getLocationById(it) }
                session = repo.startSession(selectedLocation, routine, coordinates = _lastGpsCoordinates.value)
                workoutTimerAnchoredSessionId = null
            }
            val runExercise = repo.createOrGetExercise(
                name = "Run",
                type = ExerciseType.CARDIO,
                defaultRestSeconds = 60
            )
            val sessionExercise = repo.addOrSelectExerciseInSession(
                sessionId = session.id,
                exerciseId = runExercise.id
            )
            _selectedSessionExerciseId.value = sessionExercise.id
            RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
            onStarted()
        }
    }

    fun resumeActiveWorkout() {
        val active = activeSessionEntity.value ?: return
        // Start the service only when the timer is stopped, so resuming does not restart a rest
        // countdown that is already running.
        if (timerSnapshot.value.phase == TimerPhase.STOPPED) {
            RestTimerService.startWorkout(app, active.id, active.locationNameSnapshot)
        }
        viewModelScope.launch {
            _usageStats.value = repo.getExerciseUsageStats(active.locationId)
        }
    }

    companion object

}
