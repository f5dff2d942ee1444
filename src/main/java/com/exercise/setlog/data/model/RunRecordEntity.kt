/*
 * Describes one stored run, as a Room table row that kotlinx.serialization can also encode, plus
 * the title the run's screens show; it can optionally link to a workout session and a set entry.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Deleting the linked session or set entry sets that link column to null instead of deleting the
 * run; the indices speed up lookups by link, start time and Health Connect record id.
 */
@Serializable
@Entity(
    tableName = "run_records",
    foreignKeys = [
        ForeignKey(entity = WorkoutSessionEntity::class, parentColumns = ["id"], childColumns = ["sessionId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = SetEntryEntity::class, parentColumns = ["id"], childColumns = ["setEntryId"], onDelete = ForeignKey.SET_NULL)
    ],
    indices = [Index("sessionId"), Index("setEntryId"), Index("startedAt"), Index("healthConnectRecordId")]
)
/**
 * Each default instance gets a fresh random UUID, and startedAt and finishedAt read the clock
 * separately; distances are in miles, elevation in feet, speed in mph; route points and splits are
 * stored as JSON array text.
 */
data class RunRecordEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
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

/** The title the run's screens show: a blank title falls back to "Run" or "Treadmill Run". */
val RunRecordEntity.displayTitle: String
    get() = title.ifBlank { if (isOutdoor) "Run" else "Treadmill Run" }
