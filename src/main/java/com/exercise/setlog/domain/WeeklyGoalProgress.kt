/*
 * Computed snapshot of one goal's weekly progress, carrying both discrete counts and a continuous
 * fraction, plus modality and status text.
 */
package com.exercise.setlog.domain

data class WeeklyGoalProgress(
    val goal: WeeklyGoal,
    val current: Double,
    val target: Double,
    val isMet: Boolean,
    val statusText: String,
    val modality: GoalModality,
    val isContinuous: Boolean,
    val discreteCurrent: Int,
    val discreteTarget: Int,
    val continuousFraction: Float,
) {
    val isRunAccent: Boolean get() = modality == GoalModality.RUN
}
