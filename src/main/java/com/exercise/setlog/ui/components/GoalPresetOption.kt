/*
 * Holds one weekly goal preset: goal type, display label, default target, optional routine id and
 * a modality.
 */
package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.GoalModality
import com.exercise.setlog.domain.WeeklyGoalType

internal data class GoalPresetOption(
    val type: WeeklyGoalType,
    val label: String,
    val defaultTarget: Double,
    val routineId: String? = null,
    val modality: GoalModality = GoalModality.LIFT,
)
