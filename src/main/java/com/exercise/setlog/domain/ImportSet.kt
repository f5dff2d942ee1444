/*
 * Serializable record of one imported set; every measurement and the note default to null when
 * absent.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

@Serializable
data class ImportSet(
    val weightLbs: Double? = null,
    val reps: Int? = null,
    val distanceMiles: Double? = null,
    val durationSeconds: Int? = null,
    val restSeconds: Int? = null,
    val note: String? = null,
)
