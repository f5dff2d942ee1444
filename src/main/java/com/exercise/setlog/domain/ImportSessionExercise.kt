/*
 * Holds one exercise from an imported session, with its optional details, settings and sets, in a
 * serializable form.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

/**
 * Only name is required when decoding; any missing field takes its default.
 */
@Serializable
data class ImportSessionExercise(
    val name: String,
    val type: String? = null,
    val machineName: String? = null,
    val note: String? = null,
    val settings: Map<String, String> = emptyMap(),
    val sets: List<ImportSet> = emptyList(),
)
