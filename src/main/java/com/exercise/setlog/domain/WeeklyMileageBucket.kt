/*
 * One week's run totals, with a nullable average pace in seconds per mile.
 */
package com.exercise.setlog.domain

import java.time.LocalDate

data class WeeklyMileageBucket(
    val weekStart: LocalDate,
    val miles: Double,
    val runCount: Int,
    val avgPaceSecondsPerMile: Int?,
)
