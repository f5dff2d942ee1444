/*
 * Immutable row summarizing one exercise's progress: session count, last use, display labels, a
 * numeric delta with its sign flag, sparkline points and primary muscles.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity

data class LiftProgressRow(
    val exercise: ExerciseEntity,
    val sessionCount: Int,
    val lastUsedAt: Long,
    val latestLabel: String,
    val bestLabel: String,
    val deltaLabel: String?,
    val deltaNumeric: Double,
    val isPositiveDelta: Boolean,
    val sparklineValues: List<Float>,
    val primaryMuscles: List<MuscleGroup>,
)
