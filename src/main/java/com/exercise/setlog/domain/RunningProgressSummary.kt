/*
 * Immutable progress aggregate holding run and mileage totals, average pace and heart rate that
 * may be null, weekly mileage buckets, pace trend points and personal bests.
 */
package com.exercise.setlog.domain

data class RunningProgressSummary(
    val totalRuns: Int,
    val totalMiles: Double,
    val avgPaceSecondsPerMile: Int?,
    val avgHeartRateBpm: Int?,
    val totalElevationFeet: Double,
    val weeklyMileage: List<WeeklyMileageBucket>,
    val paceTrend: List<RunTrendPoint>,
    val personalBests: List<RunPrRecord>,
)
