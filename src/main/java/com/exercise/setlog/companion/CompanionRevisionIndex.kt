/*
 * Serializable list of revision entries, which is empty when the field is absent.
 */
package com.exercise.setlog.companion

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanionRevisionIndex(
    val revisions: List<CompanionRevisionEntry> = emptyList()
)
