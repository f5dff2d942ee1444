/*
 * Holds one imported equipment setup for an exercise at a gym, with optional weight values and
 * string settings.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

/**
 * Input may omit the defaulted fields; they then decode as null, and settings as an empty map.
 */
@Serializable
data class ImportEquipmentProfile(
    val exercise: String,
    val gym: String,
    val machineName: String? = null,
    val weightMultiplier: Double? = null,
    val weightOffsetLbs: Double? = null,
    val weightStep: Double? = null,
    val settings: Map<String, String> = emptyMap(),
)
