/*
 * Groups parsed exercise entries under a single session's date and location name.
 */
package com.exercise.setlog.domain

import java.time.LocalDate

data class ParsedWorkoutSession(
    val date: LocalDate,
    val locationName: String,
    val exercises: List<ParsedExerciseEntry>,
)
