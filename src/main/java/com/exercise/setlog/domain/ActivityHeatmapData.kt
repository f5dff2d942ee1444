/*
 * Groups day cells into weeks with month labels and recent active-day counts.
 */
package com.exercise.setlog.domain

data class ActivityHeatmapData(
    val weeks: List<List<ActivityDayCell>>,
    val monthLabels: List<Pair<Int, String>>,
    val activeDaysThisWeek: Int,
    val activeDaysLast30d: Int,
)
