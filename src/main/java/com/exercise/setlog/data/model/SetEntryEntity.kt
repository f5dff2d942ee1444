/*
 * Defines one logged set as a Room row in the set_entries table that kotlinx.serialization can
 * also encode, keyed by a random UUID string and tied to its parent through sessionExerciseId.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults run per construction, so each instance omitting them gets a fresh id and current
 * epoch-millisecond completedAt and updatedAt; weight, reps, distance and duration are nullable so
 * a set stores only measures it has.
 */
@Serializable
@Entity(tableName = "set_entries")
data class SetEntryEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sessionExerciseId: String,
    val setIndex: Int = 0,
    val rawWeightLbs: Double? = null,
    val effectiveWeightLbs: Double? = null,
    val reps: Int? = null,
    val distanceMiles: Double? = null,
    val durationSeconds: Int? = null,
    val startedAt: Long? = null,
    val completedAt: Long = System.currentTimeMillis(),
    val restTargetSeconds: Int? = null,
    val actualRestSeconds: Int? = null,
    val note: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
