/*
 * Carries one session's logged sets together with summary figures in pounds and rep counts, plus
 * the session's date, start time, gym, machine and note.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.SetEntryEntity
import java.time.LocalDate

data class ExerciseProgressPoint(
    val sessionId: String,
    val date: LocalDate,
    val startedAt: Long,
    val gym: String,
    val machineName: String,
    val sets: List<SetEntryEntity>,
    val topWeightLbs: Double,
    val bestSetWeightLbs: Double,
    val bestSetReps: Int,
    val bestE1rmLbs: Double,
    val sessionVolumeLbs: Double,
    val maxReps: Int,
    val totalReps: Int,
    val note: String
)
