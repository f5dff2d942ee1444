/*
 * Holds a serializable snapshot of the app's records as one object, grouping locations, exercises,
 * equipment profiles, sessions, their exercises and sets, routines with items, run records and
 * weekly goals.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves fields out.
 * Missing lists become empty, and a missing exportedAt takes the clock time at decoding rather
 * than at export.
 */
@Serializable
data class SetLogBackupV1(
    val version: Int = 1,
    val exportedAt: Long = System.currentTimeMillis(),
    val locations: List<LocationEntity> = emptyList(),
    val exercises: List<ExerciseEntity> = emptyList(),
    val equipmentProfiles: List<EquipmentProfileEntity> = emptyList(),
    val sessions: List<WorkoutSessionEntity> = emptyList(),
    val sessionExercises: List<SessionExerciseEntity> = emptyList(),
    val sets: List<SetEntryEntity> = emptyList(),
    val routines: List<RoutineEntity> = emptyList(),
    val routineItems: List<RoutineItemEntity> = emptyList(),
    val runRecords: List<RunRecordEntity> = emptyList(),
    val weeklyGoals: List<WeeklyGoal> = emptyList(),
)
