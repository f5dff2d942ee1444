/*
 * Holds what describes one set and its rest target, and builds a short label whose format depends
 * on the exercise type.
 */
package com.exercise.setlog.timer

import com.exercise.setlog.data.model.ExerciseType
import java.util.Locale

data class ActiveSetTemplate(
    val sessionId: String,
    val sessionExerciseId: String,
    val exerciseId: String,
    val exerciseName: String,
    val exerciseType: ExerciseType,
    val rawWeightLbs: Double?,
    val reps: Int?,
    val distanceMiles: Double?,
    val durationSeconds: Int?,
    val restTargetSeconds: Int
) {
    /** One-line summary of the set. */
    fun shortLabel(): String = when (exerciseType) {
        ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
            // 135.0 with 8 reps gives "135lb × 8"; a missing weight shows as 0.
            val w = rawWeightLbs?.let { formatWeight(it) } ?: "0"
            "${w}lb × ${reps ?: 0}"
        }
        ExerciseType.BODYWEIGHT -> "${reps ?: 0} reps"
        // With neither distance nor duration the joined text is blank, so the label becomes "1
        // set".
        ExerciseType.CARDIO -> buildString {
            val parts = mutableListOf<String>()
            distanceMiles?.let { parts.add("${formatWeight(it)}mi") }
            // Integer division drops leftover seconds, so 150 shows as 2m.
            durationSeconds?.let { parts.add("${it / 60}m") }
            append(parts.joinToString(" "))
        }.ifBlank { "1 set" }
    }

    companion object {
        /**
         * US locale keeps the decimal point a dot, so 3.14 gives "3.1".
         */
        fun formatWeight(value: Double): String =
            if (value % 1.0 == 0.0) value.toInt().toString() else "%.1f".format(Locale.US, value)
    }
}
