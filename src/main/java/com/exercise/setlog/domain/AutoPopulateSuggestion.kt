package com.exercise.setlog.domain

import com.exercise.setlog.data.model.SetEntryEntity

/**
 * Last-session defaults for pre-filling the log sheet.
 */

data class AutoPopulateSuggestion(
    val rawWeightLbs: Double?,
    val reps: Int?,
    val distanceMiles: Double?,
    val durationSeconds: Int?,
    val restSeconds: Int,
    val weightStep: Double,
    val weightMultiplier: Double,
    val weightOffsetLbs: Double = 0.0,
    val lastSessionSummary: String?,
    val lastSessionNote: String?,
    val ghostHint: GhostSetHint?,
    val crossGymConversionNote: String?,
    /** Actual sets from the last session that fed these defaults. */
    val lastSessionSets: List<SetEntryEntity> = emptyList(),
    val lastSessionLabel: String? = null,
)
