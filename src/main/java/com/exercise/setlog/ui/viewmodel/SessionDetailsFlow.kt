/*
 * Feeds a collector the details of a session, forwarding each update the repository emits for it.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun SetLogViewModel.sessionDetailsFlow(collector: FlowCollector<WorkoutSessionWithDetails?>, session: WorkoutSessionEntity?) {
    collector.emitAll(
        if (session == null) {
            flowOf(null)
        } else {
            repo.observeSessionWithDetails(session.id)
        }
    )
}
