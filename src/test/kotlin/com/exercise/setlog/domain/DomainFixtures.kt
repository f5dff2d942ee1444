package com.exercise.setlog.domain

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.LocalDate
import java.time.ZoneId

/** Small builders for the plain domain tests; TODAY is a Wednesday. */
internal val ZONE: ZoneId = ZoneId.of("UTC")
internal val TODAY: LocalDate = LocalDate.of(2024, 5, 15)

internal fun at(date: LocalDate, hour: Int = 10): Long = date.atTime(hour, 0).atZone(ZONE).toInstant().toEpochMilli()

internal fun ex(name: String, type: ExerciseType = ExerciseType.WEIGHTED, category: EquipmentCategory = EquipmentCategory.FREE_WEIGHT) =
    ExerciseEntity(name = name, type = type, equipmentCategory = category)

internal fun set(weight: Double? = null, reps: Int? = null, miles: Double? = null, seconds: Int? = null, effective: Double? = weight) =
    SetEntryEntity(sessionExerciseId = "", rawWeightLbs = weight, effectiveWeightLbs = effective, reps = reps, distanceMiles = miles, durationSeconds = seconds)

internal fun session(
    start: Long,
    vararg work: Pair<ExerciseEntity, List<SetEntryEntity>>,
    gym: String = "Home",
    gymId: String? = "g1",
    routineId: String? = null,
    minutes: Int? = 45,
    note: String = "",
): WorkoutSessionWithDetails {
    val s = WorkoutSessionEntity(locationId = gymId, locationNameSnapshot = gym, startedAt = start, finishedAt = minutes?.let { start + it * 60_000L }, routineId = routineId)
    return WorkoutSessionWithDetails(s, work.mapIndexed { i, (exercise, sets) ->
        val se = SessionExerciseEntity(sessionId = s.id, exerciseId = exercise.id, sortOrder = i, sessionNote = note)
        SessionExerciseWithDetails(se, exercise, sets.mapIndexed { n, it -> it.copy(sessionExerciseId = se.id, setIndex = n) })
    })
}

internal fun history(details: WorkoutSessionWithDetails) =
    details.orderedExercises.map { ExerciseHistoryItem(details.session, it.sessionExercise, it.orderedSets) }
