/*
 * Room row for a routine, also serializable for backups. kind is kept as a plain string, and
 * routineKind turns it back into a RoutineKind.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/** A saved plan. kind holds a RoutineKind name, as the column added in version 5 does. */
@Serializable
@Entity(tableName = "routines")
data class RoutineEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val sortOrder: Int = 0,
    val scheduledDaysMask: Int = 0,
    val targetPerWeek: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val kind: String = RoutineKind.WORKOUT.name,
    val targetDistanceMiles: Double? = null,
    val targetDurationMinutes: Int? = null,
    val targetPaceSecondsPerMile: Int? = null
) {
    /**
     * Parsed on every read. An unknown or empty kind string reads as WORKOUT instead of throwing.
     */
    val routineKind: RoutineKind
        get() = runCatching { RoutineKind.valueOf(kind) }.getOrDefault(RoutineKind.WORKOUT)
}
