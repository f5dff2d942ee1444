/*
 * Holds optional gym, weight, reps and machine-setting details plus two notes, each defaulting to
 * null or empty.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.MachineSetting

data class PromptWorkoutContext(
    val gymName: String? = null,
    val weightLbs: Double? = null,
    val reps: Int? = null,
    val machineSettings: List<MachineSetting> = emptyList(),
    val pinnedNote: String = "",
    val sessionNote: String = ""
)
