/*
 * Lists the exercise kinds, each with a display label.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, not by label.
 */
@Serializable
enum class ExerciseType(val label: String) {
    WEIGHTED("Weighted"),
    BODYWEIGHT("Bodyweight"),
    ASSISTED("Assisted"),
    CARDIO("Cardio")
}
