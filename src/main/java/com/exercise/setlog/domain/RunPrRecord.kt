/*
 * Immutable personal-best entry holding a label, a display value and a subtitle as text, linked to
 * a run through runId.
 */
package com.exercise.setlog.domain

data class RunPrRecord(
    val label: String,
    val primaryValue: String,
    val subtitle: String,
    val runId: String,
)
