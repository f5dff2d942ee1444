/*
 * Turns a logged workout session into display summaries: an inferred title, totals for volume,
 * sets and reps, compact and exact volume strings, and a per-muscle intensity map. Title inference
 * and muscle heat both look up muscles through FormGuideCatalog.getMusclesForExercise by exercise
 * name. Both weight each exercise by its set count, with a floor of one. Title inference then
 * folds muscles into broad regions through a private mapping and names the workout from how those
 * regions rank. The object keeps no state between calls.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.util.Locale
import kotlin.math.roundToInt

object WorkoutSummaryFormatter {
    fun inferWorkoutTitle(sessionDetails: WorkoutSessionWithDetails): String {
        // A saved routine name wins; trimming means a whitespace-only snapshot falls through to
        // inference.
        val routineName = sessionDetails.session.routineNameSnapshot.trim()
        if (routineName.isNotBlank()) return routineName

        val orderedExercises = sessionDetails.orderedExercises
        if (orderedExercises.isEmpty()) return "Strength Workout"

        // Cardio-only sessions skip the muscle lookup: one exercise gives its own name, and more
        // give "Cardio Session".
        if (orderedExercises.all { it.exercise.type == ExerciseType.CARDIO }) {
            return if (orderedExercises.size == 1) {
                orderedExercises.first().exercise.name
            } else {
                "Cardio Session"
            }
        }

        // Insertion order keeps first-seen regions ahead in ties, since sortedByDescending is
        // stable.
        val regionVolume = linkedMapOf<BroadRegion, Int>()

        orderedExercises
            .filter { it.exercise.type != ExerciseType.CARDIO }
            .forEach { details ->
                val volume = details.sets.size.coerceAtLeast(1)
                // A set-less exercise still weighs 1. distinct() means an exercise hitting LATS
                // and MID_BACK adds its set count to BACK only once.
                val regions = details.exercise.name
                    .let(FormGuideCatalog::getMusclesForExercise)
                    .first
                    .map { it.toRegion() }
                    .distinct()
                regions.forEach { region ->
                    regionVolume[region] = (regionVolume[region] ?: 0) + volume
                }
            }

        // Empty when no non-cardio exercise lists primary muscles; a lone exercise then keeps its
        // own name.
        if (regionVolume.isEmpty()) {
            return if (orderedExercises.size == 1) {
                orderedExercises.first().exercise.name
            } else {
                "Strength Workout"
            }
        }

        val ranked = regionVolume.entries
            .sortedByDescending { it.value }
            .map { it.key }

        val hasLower = ranked.any { it.isLower }
        // CORE counts toward ranking and the two-region title, but not toward the upper-region
        // count.
        val upperRegions = ranked.filter { !it.isLower && it != BroadRegion.CORE }

        // For example, Legs with Chest and Back gives "Full Body", and Chest 4 sets with Arms 3
        // and no legs gives "Chest & Arms".
        return when {
            hasLower && upperRegions.size >= 2 -> "Full Body"
            !hasLower && upperRegions.size >= 3 -> "Upper Body"
            ranked.size == 1 -> ranked.first().label
            else -> "${ranked[0].label} & ${ranked[1].label}"
        }
    }

    /**
     * Only WEIGHTED exercises add weight times reps; a missing weight or rep count contributes
     * zero.
     */
    fun totalVolumeLbs(sessionDetails: WorkoutSessionWithDetails): Double =
        sessionDetails.exercises.sumOf { details ->
            if (details.exercise.type != ExerciseType.WEIGHTED) {
                0.0
            } else {
                details.sets.sumOf { set -> (set.rawWeightLbs ?: 0.0) * (set.reps ?: 0) }
            }
        }

    fun totalSets(sessionDetails: WorkoutSessionWithDetails): Int =
        sessionDetails.exercises.sumOf { it.sets.size }

    fun totalReps(sessionDetails: WorkoutSessionWithDetails): Int =
        sessionDetails.exercises.sumOf { details ->
            details.sets.sumOf { set -> set.reps ?: 0 }
        }

    /**
     * For example, 12,345.6 rounds to 12,346 and shows "12.3k lb", 2,000 shows "2k lb", and
     * 150,400 shows "150k lb".
     */
    fun formatCompactVolume(volumeLbs: Double): String {
        val whole = volumeLbs.roundToInt()
        // Values that round to zero or below show a dash.
        if (whole <= 0) return "—"
        return when {
            whole < 1_000 -> "$whole lb"
            whole < 100_000 -> {
                val k = whole / 1_000.0
                "${String.format(Locale.US, "%.1f", k).removeSuffix(".0")}k lb"
            }
            else -> "${(whole / 1_000.0).roundToInt()}k lb"
        }
    }

    fun formatExactVolume(volumeLbs: Double): String {
        val whole = volumeLbs.roundToInt()
        if (whole <= 0) return "—"
        // For example, 12,345.4 gives "12,345 lb"; Locale.US fixes the comma grouping.
        return "${"%,d".format(Locale.US, whole)} lb"
    }

    fun computeMuscleHeat(sessionDetails: WorkoutSessionWithDetails): Map<MuscleGroup, Float> {
        val raw = linkedMapOf<MuscleGroup, Float>()

        sessionDetails.orderedExercises.forEach { details ->
            val volume = details.sets.size.coerceAtLeast(1).toFloat()
            val (primary, secondary) = FormGuideCatalog.getMusclesForExercise(details.exercise.name)
            // Primary muscles get the exercise's full set count, which is at least 1.
            primary.forEach { muscle ->
                raw[muscle] = (raw[muscle] ?: 0f) + volume
            }
            // Secondary muscles count at a reduced weight.
            secondary.forEach { muscle ->
                raw[muscle] = (raw[muscle] ?: 0f) + (volume * 0.35f)
            }
        }

        if (raw.isEmpty()) return emptyMap()

        // Scale raw set counts into a 0.28..1 intensity range.
        val boosted = 6f
        // A raw value of 1 maps to about 0.37, and 6 or more saturates at 1.
        return raw.mapValues { (_, value) ->
            (0.24f + ((value / boosted) * 0.76f)).coerceIn(0.28f, 1f)
        }
    }

    /**
     * With no else branch, every MuscleGroup constant must map to a region here.
     */
    private fun MuscleGroup.toRegion(): BroadRegion =
        when (this) {
            MuscleGroup.CHEST -> BroadRegion.CHEST
            MuscleGroup.LATS,
            MuscleGroup.MID_BACK,
            MuscleGroup.LOWER_BACK,
            MuscleGroup.UPPER_TRAPS -> BroadRegion.BACK
            MuscleGroup.FRONT_DELTS,
            MuscleGroup.SIDE_DELTS,
            MuscleGroup.REAR_DELTS -> BroadRegion.SHOULDERS
            MuscleGroup.BICEPS,
            MuscleGroup.TRICEPS,
            MuscleGroup.FOREARMS -> BroadRegion.ARMS
            MuscleGroup.ABS,
            MuscleGroup.OBLIQUES -> BroadRegion.CORE
            MuscleGroup.QUADS,
            MuscleGroup.HAMSTRINGS,
            MuscleGroup.GLUTES,
            MuscleGroup.ABDUCTORS,
            MuscleGroup.ADDUCTORS,
            MuscleGroup.CALVES -> BroadRegion.LEGS
        }

    /**
     * Only LEGS sets isLower, and isLower drives the "Full Body" and "Upper Body" tests.
     */
    private enum class BroadRegion(val label: String, val isLower: Boolean = false) {
        CHEST("Chest"),
        BACK("Back"),
        SHOULDERS("Shoulders"),
        ARMS("Arms"),
        CORE("Core"),
        LEGS("Legs", isLower = true),
    }
}
