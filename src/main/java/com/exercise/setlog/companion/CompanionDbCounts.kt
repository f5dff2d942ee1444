package com.exercise.setlog.companion

import kotlinx.serialization.Serializable

/**
 * Row counts per entity type; each count defaults to 0 when absent.
 */
@Serializable
data class CompanionDbCounts(
    val workouts: Int = 0,
    val runs: Int = 0,
    val sets: Int = 0,
    val routines: Int = 0,
    val exercises: Int = 0,
    val gyms: Int = 0,
)
