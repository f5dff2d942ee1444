package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/** One workout. finishedAt stays null while the session is active. */
@Serializable
@Entity(tableName = "workout_sessions")
data class WorkoutSessionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val locationId: String? = null,
    val locationNameSnapshot: String = "Unknown",
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
    val routineId: String? = null,
    val routineNameSnapshot: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
