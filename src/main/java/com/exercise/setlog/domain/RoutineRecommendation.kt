/*
 * Holds the chosen routine, which may be null, along with every routine's progress.
 */
package com.exercise.setlog.domain

data class RoutineRecommendation(
    val recommended: RoutineProgress?,
    val allProgress: List<RoutineProgress>
)
