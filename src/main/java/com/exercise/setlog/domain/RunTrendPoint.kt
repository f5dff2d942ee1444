/*
 * Immutable per-run data point holding date, start time, distance in miles, moving seconds, pace
 * per mile and an optional average heart rate.
 */
package com.exercise.setlog.domain

import java.time.LocalDate

data class RunTrendPoint(
    val runId: String,
    val date: LocalDate,
    val startedAt: Long,
    val title: String,
    val distanceMiles: Double,
    val movingDurationSeconds: Int,
    val paceSecondsPerMile: Int,
    val avgHeartRateBpm: Int?,
    val isOutdoor: Boolean,
)
