package com.exercise.setlog.domain

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SetEntryEntity
import kotlin.math.abs
import kotlin.math.round

/**
 * Pure, synchronous, stateless detector. Given the exercise, current calibration
 * state, today's live sets, and a compact baseline drawn from recent history,
 * decides whether to surface an anomaly.
 *
 * The detector never mutates state; the caller decides what to do with the result.
 */
object EquipmentAnomalyDetector {

    /**
     * Returns null unless every gate passes. Checks run in order: cross-gym ratio, cable ratio,
     * then offset; the first hit wins.
     */
    fun detect(
        exercise: ExerciseEntity,
        currentLocationId: String?,
        currentMachineName: String,
        effectiveMultiplier: Double,
        effectiveOffsetLbs: Double,
        currentSessionSets: List<SetEntryEntity>,
        history: List<ExerciseHistoryItem>,
    ): EquipmentAnomaly? {
        if (!exercise.equipmentCategory.supportsMachineCalibration) return null
        if (exercise.type != ExerciseType.WEIGHTED && exercise.type != ExerciseType.ASSISTED) return null

        // Small tolerances so floating-point values near 1.0 and 0.0 still count as default
        // calibration.
        val hasNonDefaultCalibration = abs(effectiveMultiplier - 1.0) > 0.01 || abs(effectiveOffsetLbs) > 0.1
        if (hasNonDefaultCalibration || currentMachineName.isNotBlank()) {
            // Only evaluate when no machine name and no non-default calibration is in effect.
            return null
        }

        // Need at least one logged set to evaluate against.
        val currentSets = currentSessionSets.filter { (it.rawWeightLbs ?: 0.0) > 0.0 }
        if (currentSets.isEmpty()) return null

        // Every set in currentSets has a positive non-null raw weight, so the median never gets an
        // empty list.
        val currentMedianRaw = median(currentSets.mapNotNull { it.rawWeightLbs })
        // Null when no set has reps, which turns off the rep filter in the baseline search. With
        // an even count the upper middle is taken: [8, 10] gives 10.
        val currentRepMedian = currentSets.mapNotNull { it.reps }.let {
            if (it.isEmpty()) null else medianInt(it)
        }

        // Build the baseline from up to 6 history entries that have a set with a
        // positive raw weight, preferring sessions at the same gym.
        val recentHistory = history.filter { item -> item.sets.any { (it.rawWeightLbs ?: 0.0) > 0.0 } }
            .take(6)
        if (recentHistory.isEmpty()) return null

        // Same-gym entries logged under a machine name are left out. With no current location,
        // sameGym is empty and every entry counts as cross-gym.
        val sameGym = currentLocationId?.let { gym ->
            recentHistory.filter { it.session.locationId == gym && it.sessionExercise.machineName.isBlank() }
        } ?: emptyList()
        val crossGym = recentHistory.filter { item ->
            currentLocationId == null || item.session.locationId != currentLocationId
        }

        // Without same-gym history, compare against the effective weights lifted at
        // other gyms for a pulley-ratio change.
        if (sameGym.isEmpty() && crossGym.isNotEmpty()) {
            // Effective weight, falling back to raw, so other gyms' calibration is already applied
            // to the baseline.
            val crossBaseline = findComparableBaseline(
                sessions = crossGym,
                currentReps = currentRepMedian,
                useEffectiveWeight = true,
            )
            if (crossBaseline != null && crossBaseline.weight > 0.0) {
                val crossRatio = currentMedianRaw / crossBaseline.weight
                // Example: 80 lb today against a 40 lb baseline gives 2.0, so a 0.5 multiplier
                // maps today back to 40.
                val nearFactorTwoUp = crossRatio in 1.7..2.35
                val nearFactorTwoDown = crossRatio in 0.42..0.6
                if (nearFactorTwoUp || nearFactorTwoDown) {
                    val suggestedMult = if (nearFactorTwoUp) 0.5 else 2.0
                    val direction = if (nearFactorTwoUp) "~2× more" else "~2× less"
                    val gymName = crossBaseline.gymName?.takeIf { it.isNotBlank() }
                    val gymSuffix = if (gymName != null) {
                        " vs ${AutoPopulateEngine.fmtNum(crossBaseline.weight)} lb at $gymName"
                    } else {
                        ""
                    }
                    return EquipmentAnomaly(
                        kind = EquipmentAnomalyKind.PULLEY_RATIO_JUMP,
                        headline = "Noticed you lifted $direction than usual here",
                        detail = "${AutoPopulateEngine.fmtNum(currentMedianRaw)} lb here$gymSuffix. " +
                            "Different pulley ratio?",
                        observedRawWeightLbs = currentMedianRaw,
                        baselineWeightLbs = crossBaseline.weight,
                        baselineGymName = gymName,
                        isCrossGym = true,
                        suggestedMultiplier = suggestedMult,
                        suggestedOffsetLbs = 0.0,
                        suggestGymCableDefault = exercise.equipmentCategory == EquipmentCategory.CABLE,
                    )
                }
            }
        }

        // Baseline for the remaining checks: same-gym history if any, otherwise
        // other gyms' effective weights.
        val baseline = findComparableBaseline(
            sessions = if (sameGym.isNotEmpty()) sameGym else crossGym,
            currentReps = currentRepMedian,
            useEffectiveWeight = sameGym.isEmpty(),
        ) ?: return null

        // Require today to have at least as many sets as the smallest baseline
        // session, clamped to 1..2.
        val baselineSets = (if (sameGym.isNotEmpty()) sameGym else crossGym)
            .map { it.sets.size }
            .minOrNull()
            ?.coerceIn(1, 2) ?: 2
        // Today's count includes zero-weight sets. Example: a smallest baseline session of 5 sets
        // needs 2 today; one of 1 set needs 1.
        if (currentSets.size < baselineSets) return null

        val delta = currentMedianRaw - baseline.weight
        val absDelta = abs(delta)
        val relDelta = if (baseline.weight > 0) absDelta / baseline.weight else 0.0
        val ratio = if (baseline.weight > 0) currentMedianRaw / baseline.weight else 1.0

        // Branch 1 — cable pulley-ratio jump.
        if (exercise.equipmentCategory == EquipmentCategory.CABLE) {
            // These bands lie inside the cross-gym bands above, and without same-gym history the
            // baseline is the same one, so this branch only fires against same-gym history.
            val nearFactorTwoUp = ratio in 1.75..2.30
            val nearFactorTwoDown = ratio in 0.43..0.58
            if (nearFactorTwoUp || nearFactorTwoDown) {
                val suggestedMult = if (nearFactorTwoUp) 0.5 else 2.0
                val direction = if (nearFactorTwoUp) "~2× more" else "~2× less"
                return EquipmentAnomaly(
                    kind = EquipmentAnomalyKind.PULLEY_RATIO_JUMP,
                    headline = "Noticed you lifted $direction than usual here",
                    detail = "${AutoPopulateEngine.fmtNum(currentMedianRaw)} lb vs " +
                        "${AutoPopulateEngine.fmtNum(baseline.weight)} lb usual. " +
                        "Different cable tower?",
                    observedRawWeightLbs = currentMedianRaw,
                    baselineWeightLbs = baseline.weight,
                    baselineGymName = baseline.gymName,
                    isCrossGym = sameGym.isEmpty(),
                    suggestedMultiplier = suggestedMult,
                    suggestedOffsetLbs = 0.0,
                    suggestGymCableDefault = false,
                )
            }
        }

        // Branch 2 — machine offset jump. Today's median deviates from the
        // comparable baseline by at least 10 lb AND by at least 12%.
        val absThresholdLbs = 10.0
        val relThreshold = 0.12
        // Both limits must hold: 50 → 60 lb (10 lb, 20%) fires; 200 → 215 lb (15 lb, 7.5%) and 30
        // → 38 lb (8 lb, 27%) don't.
        if (absDelta >= absThresholdLbs && relDelta >= relThreshold) {
            val direction = if (delta > 0) "more" else "less"
            return EquipmentAnomaly(
                kind = EquipmentAnomalyKind.MACHINE_OFFSET_JUMP,
                headline = "Noticed you lifted ${AutoPopulateEngine.fmtNum(round(absDelta))} lb $direction than normal here",
                detail = "${AutoPopulateEngine.fmtNum(currentMedianRaw)} lb" +
                    (if (sameGym.isNotEmpty() || baseline.gymName.isNullOrBlank()) {
                        " vs ${AutoPopulateEngine.fmtNum(baseline.weight)} lb usual"
                    } else {
                        " vs ${AutoPopulateEngine.fmtNum(baseline.weight)} lb at ${baseline.gymName}"
                    }) +
                    ". Different machine?",
                observedRawWeightLbs = currentMedianRaw,
                baselineWeightLbs = baseline.weight,
                baselineGymName = baseline.gymName,
                isCrossGym = sameGym.isEmpty(),
                suggestedMultiplier = 1.0,
                // Offset suggestion: a positive delta means today is above the
                // baseline, so the suggestion subtracts that much (rounded).
                suggestedOffsetLbs = round(-delta),
                suggestGymCableDefault = false,
            )
        }

        return null
    }

    private data class BaselineSample(val weight: Double, val gymName: String?)

    /**
     * Median of per-session medians. Within each session only sets with a positive
     * weight whose reps are within max(40% of [currentReps], 3) of [currentReps]
     * are considered. The gym name is the first non-blank location name among the
     * contributing sessions.
     */
    private fun findComparableBaseline(
        sessions: List<ExerciseHistoryItem>,
        currentReps: Int?,
        useEffectiveWeight: Boolean,
    ): BaselineSample? {
        val matchedWeights = mutableListOf<Double>()
        var gymName: String? = null
        for (item in sessions) {
            val candidates = item.sets.filter { set ->
                val w = if (useEffectiveWeight) set.effectiveWeightLbs ?: set.rawWeightLbs
                else set.rawWeightLbs
                val reps = set.reps
                // Rep window is ±max(40% of currentReps, 3): 10 reps allows 6..14, 5 reps allows
                // 2..8. A null rep count on either side always passes.
                w != null && w > 0 && (currentReps == null || reps == null ||
                    abs(reps - currentReps).toDouble() <= (currentReps * 0.4).coerceAtLeast(3.0))
            }
            if (candidates.isEmpty()) continue
            val weights = candidates.mapNotNull { set ->
                if (useEffectiveWeight) set.effectiveWeightLbs ?: set.rawWeightLbs
                else set.rawWeightLbs
            }
            // Per-session medians first, so a session with many sets weighs no more than one with
            // few.
            matchedWeights += median(weights)
            // First non-blank name in history order; later sessions never replace it.
            if (gymName == null) gymName = item.session.locationNameSnapshot.takeIf { it.isNotBlank() }
        }
        if (matchedWeights.isEmpty()) return null
        return BaselineSample(weight = median(matchedWeights), gymName = gymName)
    }

    /**
     * Both callers pass a non-empty list; an empty one would fail on indexing. Even counts average
     * the two middle values: [40, 50] gives 45.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2.0 else sorted[mid]
    }

    /**
     * Takes the upper middle without averaging, keeping an Int result.
     */
    private fun medianInt(values: List<Int>): Int {
        val sorted = values.sorted()
        return sorted[sorted.size / 2]
    }
}
