/*
 * Serializable import record of an exercise's pinned cues, where rest and type are optional.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

@Serializable
data class ImportExerciseCue(
    val exercise: String,
    val pinnedCues: String,
    val defaultRestSeconds: Int? = null,
    val type: String? = null,
)
