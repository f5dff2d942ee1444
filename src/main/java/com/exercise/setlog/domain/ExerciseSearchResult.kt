/*
 * Wraps a matched exercise with an Int score and a current-gym usage flag.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity

data class ExerciseSearchResult(
    val exercise: ExerciseEntity,
    val score: Int,
    val usedAtCurrentGym: Boolean
)
