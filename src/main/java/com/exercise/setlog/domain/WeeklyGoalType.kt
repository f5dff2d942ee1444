/*
 * Serializable goal kinds; only MILES_PER_WEEK is treated as continuous.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WeeklyGoalType {
    LIFTS_PER_WEEK,
    RUNS_PER_WEEK,
    MILES_PER_WEEK,
    SWIMS_PER_WEEK,
    ROUTINE_PER_WEEK,
}
