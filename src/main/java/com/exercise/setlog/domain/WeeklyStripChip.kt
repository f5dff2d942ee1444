/*
 * Carries one chip's label, modality, filter goal and optional goal progress, with summary texts
 * and a sort count.
 */
package com.exercise.setlog.domain

data class WeeklyStripChip(
    val id: String,
    val label: String,
    val modality: GoalModality,
    val filterGoal: WeeklyGoal,
    val goalProgress: WeeklyGoalProgress? = null,
    val summaryCountText: String = "",
    val summaryDetailText: String = "",
    val weeklyCountForSort: Int = 0,
) {
    val isGoal: Boolean get() = goalProgress != null
}
