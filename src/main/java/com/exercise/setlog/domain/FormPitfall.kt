/*
 * Pairs a mistake with compensationMuscles, explanation, fix and an optional exercise name.
 */
package com.exercise.setlog.domain

data class FormPitfall(
    val mistake: String,
    val compensationMuscles: List<MuscleGroup>,
    val explanation: String,
    val fix: String,
    val relatedExerciseName: String? = null
)
