/*
 * Serializable record of one revision: id, timestamp, action, summary, and count snapshots from
 * before and after, each defaulting to CompanionDbCounts().
 */
package com.exercise.setlog.companion

import kotlinx.serialization.Serializable

@Serializable
data class CompanionRevisionEntry(
    val id: String,
    val timestamp: Long,
    val action: String,
    val summary: String,
    val countsBefore: CompanionDbCounts = CompanionDbCounts(),
    val countsAfter: CompanionDbCounts = CompanionDbCounts()
)
