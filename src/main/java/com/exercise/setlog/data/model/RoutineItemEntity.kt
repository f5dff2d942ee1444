package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Unless passed in, each new instance gets a fresh random id and the current epoch-millisecond
 * time, so copies made with copy() keep both.
 */
@Serializable
@Entity(
    tableName = "routine_items",
    foreignKeys = [
        ForeignKey(entity = RoutineEntity::class, parentColumns = ["id"], childColumns = ["routineId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ExerciseEntity::class, parentColumns = ["id"], childColumns = ["exerciseId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("routineId"), Index("exerciseId")]
)
data class RoutineItemEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val routineId: String,
    val sortOrder: Int = 0,

    val exerciseId: String? = null,   // set for a specific exercise block
    val muscleGroup: String? = null,  // set for "any exercise in this muscle group" block

    // Targets — any subset can be null ("only sets/reps, no weight" is valid)
    val targetSets: Int? = null,
    val targetReps: Int? = null,
    val targetWeightLbs: Double? = null,

    // Run-specific targets
    val targetDistanceMiles: Double? = null,
    val targetDurationMinutes: Int? = null,
    val targetPaceSecondsPerMile: Int? = null,

    val updatedAt: Long = System.currentTimeMillis()
)
