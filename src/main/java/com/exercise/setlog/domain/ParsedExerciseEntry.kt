/*
 * One parsed exercise with its inferred type and sets; note is optional.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType

data class ParsedExerciseEntry(
    val exerciseName: String,
    val inferredType: ExerciseType,
    val sets: List<ParsedSet>,
    val note: String = ""
)
