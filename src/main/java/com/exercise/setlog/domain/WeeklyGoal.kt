/*
 * Serializable weekly goal record whose id defaults to a fresh random UUID.
 */
package com.exercise.setlog.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WeeklyGoal(
    val id: String = UUID.randomUUID().toString(),
    val type: WeeklyGoalType,
    val label: String,
    val target: Double,
    val routineId: String? = null,
) {
    /**
     * Only mileage goals are continuous.
     */
    val isContinuous: Boolean get() = type == WeeklyGoalType.MILES_PER_WEEK
}
