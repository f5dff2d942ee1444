/*
 * Carries a display label plus nullable weight, reps, distance and duration values.
 */
package com.exercise.setlog.domain

data class GhostSetHint(
    val label: String,
    val rawWeightLbs: Double?,
    val reps: Int?,
    val distanceMiles: Double?,
    val durationSeconds: Int?
)
