/*
 * Shares one run snapshot through a read-only StateFlow. markStarting opens a run only from IDLE,
 * update replaces the whole snapshot, and reset restores the defaults.
 */
package com.exercise.setlog.running

import com.exercise.setlog.data.model.RoutePoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the current run tracking snapshot.
 */
object RunTrackerStateHolder {
    private val _state = MutableStateFlow(RunTrackerSnapshot())
    val state: StateFlow<RunTrackerSnapshot> = _state.asStateFlow()

    fun markStarting(seedPoint: RoutePoint? = null, seedAccuracyMeters: Float? = null) {
        // Repeated start calls while RUNNING or PAUSED do nothing, so the start time and seed
        // point are not overwritten.
        if (_state.value.phase != RunTrackingPhase.IDLE) return
        val now = System.currentTimeMillis()
        _state.value = RunTrackerSnapshot(
            phase = RunTrackingPhase.RUNNING,
            startedAtMs = now,
            points = listOfNotNull(seedPoint),
            gpsAccuracyMeters = seedAccuracyMeters
        )
    }

    fun update(snapshot: RunTrackerSnapshot) {
        _state.value = snapshot
    }

    fun reset() {
        _state.value = RunTrackerSnapshot()
    }
}
