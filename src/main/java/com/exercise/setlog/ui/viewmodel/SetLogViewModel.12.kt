package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.running.RunTrackerService
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.running.RunTrackerStateHolder
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.timer.RestTimerService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as SetLogApp
    private val repo = app.repository

    val runTrackerSnapshot: StateFlow<RunTrackerSnapshot> = RunTrackerStateHolder.state

    private val _activeOutdoorRunGoal = MutableStateFlow<RoutineEntity?>(null)
    fun setOutdoorRunGoal(goal: RoutineEntity?) { _activeOutdoorRunGoal.value = goal }
    private var pendingAutoStartOutdoorRun = false

    fun launchOutdoorRunFromActiveWorkout(
        goal: RoutineEntity?,
        autoStart: Boolean = true,
        onReady: (Boolean) -> Unit
    ) {
        _activeOutdoorRunGoal.value = goal
        fun startIfRequested() {
            if (autoStart && runTrackerSnapshot.value.phase == RunTrackingPhase.IDLE) {
                refreshLocationPermissionState()
                if (_hasFineLocationPermission.value) startOutdoorRun() else pendingAutoStartOutdoorRun = true
            }
        }

        // A workout without any logged sets is discarded before switching to the outdoor run.
        val session = activeSessionDetails.value
        // onReady(true) tells the caller the empty session was deleted. The timer and selection
        // are cleared before deletion.
        if (session != null && session.exercises.sumOf { it.sets.size } == 0) {
            viewModelScope.launch {
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
                repo.deleteSession(session.session)
                startIfRequested()
                onReady(true)
            }
            return
        }

        startIfRequested()
        onReady(false)
    }

    fun startOutdoorRun() {
        refreshLocationPermissionState()
        if (!_hasFineLocationPermission.value) {
            // The pending flag records the start request so it can be retried once fine location
            // is granted.
            pendingAutoStartOutdoorRun = true
            return
        }
        pendingAutoStartOutdoorRun = false
        if (runTrackerSnapshot.value.phase != RunTrackingPhase.IDLE) return
        val now = System.currentTimeMillis()
        // A fix up to 20 s old with accuracy null or at most 25 m is reused. Its timestamp is
        // reset to now, and a fix stamped in the future counts as age 0.
        val warmLocation = GpsWarmupManager.warmLocation.value
        val warmAccuracy = GpsWarmupManager.warmAccuracyMeters.value
        // Reuse a recent, accurate enough warm-up fix as the starting point.
        val usableWarmLocation = warmLocation
            ?.takeIf { (now - it.timestampMs).coerceAtLeast(0L) <= 20_000L }
            ?.takeIf { warmAccuracy == null || warmAccuracy <= 25f }
            ?.let { it.copy(timestampMs = now) }

        RunTrackerStateHolder.markStarting(usableWarmLocation, warmAccuracy)
        RunTrackerService.start(app)
    }

    fun pauseOutdoorRun() { RunTrackerService.pause(app) }
    fun resumeOutdoorRun() { RunTrackerService.resume(app) }
    fun discardOutdoorRun() {
        pendingAutoStartOutdoorRun = false
        _activeOutdoorRunGoal.value = null
        RunTrackerService.stop(app)
    }

    fun finishAndSaveOutdoorRun(onSaved: (String) -> Unit) {
        // The snapshot and goal are read before the service is stopped, so the save uses the
        // values from when finish was requested. The goal is cleared at once, so a second call
        // sees no goal.
        val snapshot = runTrackerSnapshot.value
        val goal = _activeOutdoorRunGoal.value
        _activeOutdoorRunGoal.value = null
        val endTime = System.currentTimeMillis()
        // If the tracker has no positive start time, the start is taken from moving time. For
        // example, 600 moving seconds gives a start 600,000 ms before the end, so paused time is
        // not counted.
        val startTime = snapshot.startedAtMs.takeIf { it > 0 } ?: (endTime - snapshot.movingDurationSeconds * 1000L)
        RunTrackerService.stop(app)
        viewModelScope.launch {
            saveFinishedRun(snapshot, this@SetLogViewModel, startTime, endTime, goal, onSaved)
        }
    }

    fun logRichTreadmillRun(
        distanceMiles: Double,
        durationSeconds: Int,
        avgInclinePercent: Double?,
        avgHeartRateBpm: Int?,
        peakSpeedMph: Double?,
        calories: Int?
    ) {
        val cur = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        val now = System.currentTimeMillis()
        // For example, 1800 s puts the start 30 minutes before now. A non-positive duration starts
        // and ends at now.
        val startTime = if (durationSeconds > 0) now - durationSeconds * 1000L else now
        viewModelScope.launch {
            anchorSessionStartIfFirstWork(session, startTime)
            val set = repo.logSet(
                sessionId = session.id,
                sessionExerciseId = cur.sessionExerciseId,
                weight = null,
                reps = null,
                distance = distanceMiles.takeIf { it > 0 },
                durationSeconds = durationSeconds.takeIf { it > 0 },
                rpe = null,
                startedAtMs = startTime,
                completedAtMs = now
            )

            // Health Connect heart rate is read only when no average was entered. first is used as
            // the average and second as the peak.
            val hc = if (avgHeartRateBpm == null && _healthConnectStatus.value.permissionsGranted) {
                HealthConnectManager.readHeartRateForWindow(app, startTime, now)
            } else null

            var record = RunRecordEntity(
                sessionId = session.id,
                relatedSetId = set.id,
                isOutdoor = false,
                locationLabel = cur.exercise.name + " · " + session.locationNameSnapshot.ifBlank { "Treadmill" },
                startTimeMs = startTime,
                endTimeMs = now,
                movingDurationSeconds = durationSeconds,
                distanceMiles = distanceMiles,
                elevationGainFeet = RunMetricsEngine.virtualTreadmillElevationFeet(distanceMiles, avgInclinePercent),
                averageInclinePercent = avgInclinePercent,
                averageHeartRateBpm = avgHeartRateBpm ?: hc?.first,
                peakHeartRateBpm = hc?.second,
                maxSpeedMph = peakSpeedMph,
                activeCaloriesKcal = calories,
                source = "setlog_treadmill",
                createdAtMs = now
            )
            // A cached status without permission is checked again, because access may have been
            // granted since.
            val healthConnectStatus = if (_healthConnectStatus.value.permissionsGranted) {
                _healthConnectStatus.value
            } else {
                HealthConnectManager.getStatus(app)
            }
            if (healthConnectStatus.permissionsGranted) {
                HealthConnectManager.exportRun(app, record, includeHeartRateSamples = true)?.let { exportId ->
                    record = record.copy(exportedHealthConnectId = exportId)
                }
            }
            repo.saveRunRecord(record)
            // The active input keeps distance in reps and minutes in weight. For example, 1800 s
            // becomes 30.0.
            _activeInput.value = _activeInput.value?.copy(reps = distanceMiles.takeIf { it > 0 }, weight = durationSeconds.takeIf { it > 0 }?.let { it / 60.0 })
        }
    }

}
