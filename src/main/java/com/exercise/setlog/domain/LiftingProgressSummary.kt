/*
 * Immutable value bundling lifting totals, weekly set rate, average duration, gyms, per-muscle set
 * counts and per-lift rows.
 */
package com.exercise.setlog.domain

data class LiftingProgressSummary(
    val totalWorkouts: Int,
    val totalSets: Int,
    val setsPerWeek: Double,
    val avgDurationMinutes: Int,
    val availableGyms: List<String>,
    val muscleSetCounts: Map<MuscleGroup, Int>,
    val liftRows: List<LiftProgressRow>
)
