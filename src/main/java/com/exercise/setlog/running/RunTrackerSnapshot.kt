/*
 * Immutable value for one moment of a run; every field has a default, so the no-argument instance
 * is the idle, empty run that the state holder starts from and resets to.
 */
package com.exercise.setlog.running

import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunSplit

data class RunTrackerSnapshot(
    val phase: RunTrackingPhase = RunTrackingPhase.IDLE,
    val startedAtMs: Long = 0L,
    val movingDurationSeconds: Int = 0,
    val distanceMiles: Double = 0.0,
    val currentPaceSecondsPerMile: Int? = null,
    val elevationGainFeet: Double = 0.0,
    val elevationLossFeet: Double = 0.0,
    val points: List<RoutePoint> = emptyList(),
    val splits: List<RunSplit> = emptyList(),
    val gpsAccuracyMeters: Float? = null
)
