/*
 * Holds one editable routine row in memory and turns it into a RoutineItemEntity once the owning
 * routine's id and the row's position are known. The random UUID default gives each new row its
 * own id, and toEntity carries that id over unchanged.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.domain.MuscleGroup
import java.util.UUID

/** One row of a routine draft: an optional exercise and muscle group plus optional targets. */
internal data class DraftRoutineSlot(
    val id: String = UUID.randomUUID().toString(),
    val exerciseId: String? = null,
    val muscleGroup: MuscleGroup? = null,
    val targetSets: Int? = null,
    val targetReps: Int? = null,
    val targetWeightLbs: Double? = null,
    val targetDistanceMiles: Double? = null,
    val targetDurationMinutes: Int? = null,
    val targetPaceSecondsPerMile: Int? = null,
) {
    /**
     * Copies every target as-is, so unset targets stay null. The muscle group is stored by its
     * enum constant name, and sortOrder comes from the caller, not the slot.
     */
    fun toEntity(routineId: String, sortOrder: Int) = RoutineItemEntity(
        id = id,
        routineId = routineId,
        sortOrder = sortOrder,
        exerciseId = exerciseId,
        muscleGroup = muscleGroup?.name,
        targetSets = targetSets,
        targetReps = targetReps,
        targetWeightLbs = targetWeightLbs,
        targetDistanceMiles = targetDistanceMiles,
        targetDurationMinutes = targetDurationMinutes,
        targetPaceSecondsPerMile = targetPaceSecondsPerMile,
    )
}
