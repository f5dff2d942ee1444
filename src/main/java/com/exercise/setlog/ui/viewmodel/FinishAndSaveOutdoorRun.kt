package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.running.RunTrackerSnapshot

/**
 * Finalizes a completed outdoor run: computes splits/elevation from the recorded tracker
 * snapshot, reads heart rate from and exports to Health Connect when permissions allow,
 * and persists a [RunRecordEntity]. The route's provenance is always "setlog_gps".
 */
internal suspend fun SetLogViewModel.saveFinishedRun(
    snap: RunTrackerSnapshot,
    started: Long,
    now: Long,
    goal: RoutineEntity?,
    onSaved: (runId: String) -> Unit
) {
    val summary = RunMetricsEngine.computeFromRoute(snap.points, snap.movingDurationSeconds)
    // The heart-rate pair is (avg, max), or null without permissions, leaving both fields null.
    val hrBpm = if (!_healthConnectStatus.value.permissionsGranted) null else {
        HealthConnectManager.readHeartRateForWindow(app, started, now)
    }

    // Each total keeps the larger of the route value and the tracker value, e.g. route 2.9 mi vs
    // tracker 3.1 mi stores 3.1. The entity is a var so the export can attach its id.
    var entity = RunRecordEntity(
        isOutdoor = true,
        title = goal?.name?.takeIf { it.isNotBlank() } ?: "Outdoor Run",
        startedAt = started,
        finishedAt = now,
        movingDurationSeconds = summary.movingDurationSeconds.coerceAtLeast(snap.movingDurationSeconds),
        distanceMiles = summary.distanceMiles.coerceAtLeast(snap.distanceMiles),
        elevationGainFeet = summary.elevationGainFeet,
        elevationLossFeet = summary.elevationLossFeet,
        avgHeartRateBpm = hrBpm?.first,
        maxHeartRateBpm = hrBpm?.second,
        routePointsJson = RunMetricsEngine.encodeRoute(snap.points),
        splitsJson = RunMetricsEngine.encodeSplits(summary.splits),
        source = "setlog_gps",
        updatedAt = now
    )
    if (_healthConnectStatus.value.permissionsGranted) {
        // A null result leaves healthConnectRecordId unset, and the run is still saved.
        HealthConnectManager.exportRun(app, entity)?.let { entity = entity.copy(healthConnectRecordId = it) }
    }
    repo.saveRunRecord(entity)
    // copy keeps the id, so the caller gets the id of the saved row.
    onSaved(entity.id)
}
