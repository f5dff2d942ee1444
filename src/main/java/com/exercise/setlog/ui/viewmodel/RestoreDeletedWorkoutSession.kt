/*
 * Writes the deleted session back through the repository, then either restarts its workout timer
 * or re-exports it to Health Connect, depending on whether it was active.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.timer.RestTimerService

/** Restores a deleted workout and resumes timer/export side effects if needed. */
internal suspend fun SetLogViewModel.restoreDeletedWorkoutSession(
    details: WorkoutSessionWithDetails,
    wasActive: Boolean,
    session: WorkoutSessionEntity,
    finAt: Long?
) {
    repo.restoreSessionWithDetails(details)
    // The branches exclude each other: an active session never reaches the export, and a finished
    // one is exported only when finAt is non-null and permissions are granted.
    if (wasActive) {
        RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
    } else if (finAt != null && _healthConnectStatus.value.permissionsGranted) {
        HealthConnectManager.exportStrengthSession(app, details, true)
    }
}
