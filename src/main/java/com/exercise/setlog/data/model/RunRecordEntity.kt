package com.exercise.setlog.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults apply per construction, including decoding with a field absent, so a missing id gets a
 * new random UUID and missing timestamps become the current time.
 */
@Serializable
data class RunRecordEntity(
    val id: String = UUID.randomUUID().toString(),
    val sessionId: String? = null,
    val setEntryId: String? = null,
    val isOutdoor: Boolean = true,
    val title: String = "Run",
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long = System.currentTimeMillis(),
    val movingDurationSeconds: Int = 0,
    val distanceMiles: Double = 0.0,
    val elevationGainFeet: Double = 0.0,
    val elevationLossFeet: Double = 0.0,
    val avgInclinePercent: Double? = null,
    val avgHeartRateBpm: Int? = null,
    val maxHeartRateBpm: Int? = null,
    val peakSpeedMph: Double? = null,
    val calories: Int? = null,
    val routePointsJson: String = "[]",
    val splitsJson: String = "[]",
    val source: String = "setlog_gps",
    val healthConnectRecordId: String? = null,
    val notes: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
