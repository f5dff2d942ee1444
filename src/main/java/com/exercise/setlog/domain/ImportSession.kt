/*
 * Describes one imported session for kotlinx serialization, where only date is required and every
 * other field defaults to null or an empty exercise list.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

@Serializable
data class ImportSession(
    val date: String,
    val time: String? = null,
    val durationMinutes: Int? = null,
    val gym: String? = null,
    val routineName: String? = null,
    val notes: String? = null,
    val exercises: List<ImportSessionExercise> = emptyList(),
)
