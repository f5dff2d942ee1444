package com.exercise.setlog.domain

/**
 * Every field defaults to null, so a set holds only the measures it has.
 */
data class ParsedSet(
    val rawWeightLbs: Double? = null,
    val reps: Int? = null,
    val distanceMiles: Double? = null,
    val durationSeconds: Int? = null,
    val note: String? = null,
)
