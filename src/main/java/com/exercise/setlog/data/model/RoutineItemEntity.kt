package com.exercise.setlog.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Unless passed in, each new instance gets a fresh random id and the current epoch-millisecond
 * time, so copies made with copy() keep both.
 */
@Serializable
data class RoutineItemEntity(
    val id: String = UUID.randomUUID().toString(),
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
