package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.timer.RestTimerService

/**
 * Reopens a finished workout: removes its Health Connect record (if it was finished and
 * permissions are granted), then reactivates the session and resumes the timer.
 */
internal suspend fun SetLogViewModel.reopenFinishedWorkout(
    finishedDetails: WorkoutSessionWithDetails?,
    session: WorkoutSessionEntity
) {
    // This is null when finishedDetails is null or the session never finished, and then the Health
    // Connect delete is skipped.
    val finAt = finishedDetails?.session?.finishedAt
    if (finAt != null && _healthConnectStatus.value.permissionsGranted) {
        // The delete comes before the reopen, so if it throws, the session stays finished.
        HealthConnectManager.deleteStrengthSession(app, session.startedAt, finAt)
    }
    repo.reopenSession(session.id)
    RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
}
