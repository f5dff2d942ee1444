/*
 * Computes the values prefilled for the next set of an exercise (weight, reps, distance, duration,
 * rest) and the history text shown beside them. compute ranks past entries by location and machine
 * match. It then returns from the first case that applies: sets already logged this session, a
 * preferred past match, a converted fallback match, or the routine target. Converted weights go
 * through roundToStep, and every set label is built by formatSingleSet with fmtNum. Nothing is
 * stored between calls, and each firstOrNull search takes the first qualifying entry in the order
 * the caller passes history.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.SetEntryEntity
import java.util.Locale

/**
 * AutoPopulateEngine
 *
 * Instead of blindly copying the last set at a location, this engine
 * attempts to map weights based on equipment profiles (machine ratios)
 * and gives the user useful context (last set history, ghost set hints).
 */
object AutoPopulateEngine {

    /**
     * The multiplier and offset default from the current profile but can be passed in separately.
     * Either way they drive the weight conversion and are echoed unchanged into every result.
     */
    fun compute(
        exercise: ExerciseEntity,
        currentLocationId: String?,
        currentProfile: EquipmentProfileEntity?,
        currentSessionSets: List<SetEntryEntity>,
        history: List<ExerciseHistoryItem>,
        globalDefaultRestSeconds: Int = 90,
        currentMachineName: String = "",              // machine name (may be blank)
        effectiveMultiplier: Double = currentProfile?.weightMultiplier ?: 1.0,
        effectiveOffsetLbs: Double  = currentProfile?.weightOffsetLbs  ?: 0.0,
        routineItemTarget: RoutineItemEntity? = null
    ): AutoPopulateSuggestion {

        // ── Rest seconds ────────────────────────────────────────────────────────
        val restSeconds = exercise.defaultRestSeconds.takeIf { it > 0 } ?: globalDefaultRestSeconds
        // Without a profile the step is 5 lb. The step is both the rounding grid for converted
        // weights and the value returned as weightStep.
        val weightStepLbs = currentProfile?.weightStep ?: 5.0
        // A blank key means no machine was given. Tier 1 then matches only entries whose machine
        // name is empty, ignoring case.
        val machineKey = currentMachineName.trim()

        // ── Find reference history ──────────────────────────────────────────────
        // Location-based matches are only searched when a current location is set.

        // Tier 1 — same location + same machine
        val matchMachine: ExerciseHistoryItem? = if (currentLocationId != null) history.firstOrNull { item ->
            item.session.locationId == currentLocationId &&
                item.sessionExercise.machineName.equals(machineKey, ignoreCase = true) &&
                item.sets.isNotEmpty()
        } else null

        // Tier 2 — same location, any (or no) machine
        val matchLocation: ExerciseHistoryItem? = if (currentLocationId != null) history.firstOrNull { item ->
            item.session.locationId == currentLocationId &&
                item.sets.isNotEmpty()
        } else null

        // Tier 3 — any location
        val matchAny: ExerciseHistoryItem? = history.firstOrNull { item ->
            item.sets.isNotEmpty()
        }

        // Same machine, or same location when no machine name was given
        val preferredMatch: ExerciseHistoryItem? = matchMachine
            ?: matchLocation.takeIf { machineKey.isBlank() }

        // Both location and any-location matches are still used here even when a machine was named
        // but not found. For example, with "Cable A" requested and only "Cable B" logged at this
        // location, preferredMatch is null but bestMatch is the Cable B entry.
        val bestMatch: ExerciseHistoryItem? = preferredMatch
            ?: matchLocation
            ?: matchAny

        // ── Session note (from any history entry) ──────────────────────────────
        val sessionNote = history
            .firstOrNull { !it.sessionExercise.sessionNote.isNullOrBlank() }
            ?.sessionExercise?.sessionNote
            ?.takeIf { it.isNotBlank() }

        // ── Sets of the best match ─────────────────────────────────────────────
        val otherMachines = bestMatch?.sets ?: emptyList()

        // ── History hint string ─────────────────────────────────────────────────
        fun ExerciseHistoryItem.machineLabel(): String {
            // The location name appears only when the entry has no machine name.
            val loc = session.locationNameSnapshot.ifBlank { "last time" }
            val machine = sessionExercise.machineName.ifBlank { null }
            return if (machine != null) "Last on $machine" else "Last at $loc"
        }

        // Includes every set of the entry, so the summary grows with the length of that session.
        fun ExerciseHistoryItem.detailLabel(): String {
            val loc = session.locationNameSnapshot.ifBlank { "last time" }
            val machine = sessionExercise.machineName.ifBlank { null }
            val label = if (machine != null) "Last on $machine ($loc)" else "Last at $loc"
            val setStr = formatSetsCompact(exercise.type, sets)
            return "$label: $setStr"
        }

        // Both are null when no history entry has any sets.
        val lastTimeHint = bestMatch?.detailLabel()
        val historyLabel = bestMatch?.machineLabel()

        // ── Mid-session: pre-fill last saved set ────────────────────────────────
        if (currentSessionSets.isNotEmpty()) {
            // The last logged set is copied without conversion, because it was recorded on the
            // current equipment.
            val lastSet = currentSessionSets.last()

            // Ghost hint: the preferred match's set at the next position, if it differs from the last set
            val ghostHint: GhostSetHint? = preferredMatch?.let { ref ->
                val index = currentSessionSets.size  // 0-based index of next set
                // The index equals the count already logged. With 2 sets done it reads the
                // reference's third set, labelled "Last set 3". If the reference session was
                // shorter, getOrNull yields null and no hint is given.
                val ghost = ref.sets.getOrNull(index)
                // The hint is dropped when weight, reps, distance and duration all equal the last
                // set. Only preferredMatch can supply it, never a fallback entry.
                ghost?.takeIf { g ->
                    g.rawWeightLbs != lastSet.rawWeightLbs ||
                        g.reps != lastSet.reps ||
                        g.distanceMiles != lastSet.distanceMiles ||
                        g.durationSeconds != lastSet.durationSeconds
                }?.let { g ->
                    GhostSetHint(
                        label = "Last set ${index + 1}: ${formatSingleSet(exercise.type, g)}",
                        rawWeightLbs = g.rawWeightLbs,
                        reps = g.reps,
                        distanceMiles = g.distanceMiles,
                        durationSeconds = g.durationSeconds
                    )
                }
            }

            return AutoPopulateSuggestion(
                rawWeightLbs = lastSet.rawWeightLbs,
                reps = lastSet.reps,
                distanceMiles = lastSet.distanceMiles,
                durationSeconds = lastSet.durationSeconds,
                restSeconds = restSeconds,
                weightStep = weightStepLbs,
                weightMultiplier = effectiveMultiplier,
                weightOffsetLbs = effectiveOffsetLbs,
                lastSessionSummary = lastTimeHint,
                lastSessionNote = sessionNote,
                ghostHint = ghostHint,
                crossGymConversionNote = null,
                lastSessionSets = otherMachines,
                lastSessionLabel = historyLabel
            )
        }

        // ── No sets yet this session — pre-fill from the preferred match ───────
        if (preferredMatch != null) {
            // first() cannot fail, because every tier requires a non-empty set list.
            val lastSet = preferredMatch.sets.first()
            return AutoPopulateSuggestion(
                rawWeightLbs = lastSet.rawWeightLbs,
                reps = lastSet.reps,
                distanceMiles = lastSet.distanceMiles,
                durationSeconds = lastSet.durationSeconds,
                restSeconds = restSeconds,
                weightStep = weightStepLbs,
                weightMultiplier = effectiveMultiplier,
                weightOffsetLbs = effectiveOffsetLbs,
                lastSessionSummary = lastTimeHint,
                lastSessionNote = sessionNote,
                ghostHint = null,
                crossGymConversionNote = null,
                lastSessionSets = otherMachines,
                lastSessionLabel = historyLabel
            )
        }

        // ── Otherwise fall back to other history, converting the weight ───────
        val fallbackMatch = matchLocation ?: matchAny
        // Reached with a same-location entry on a different machine, or with any-location history,
        // when no preferred match exists.
        if (fallbackMatch != null) {
            val lastSet = fallbackMatch.sets.first()

            // For types other than WEIGHTED and ASSISTED the stored raw weight is passed through
            // unchanged.
            var finalWeight = lastSet.rawWeightLbs

            // Equipment hint: map the previous effective weight through the current multiplier/offset
            var equipHint: String? = null
            if (exercise.type == ExerciseType.WEIGHTED || exercise.type == ExerciseType.ASSISTED) {
                // The recorded effective weight is used when present; otherwise the raw weight
                // stands in for it.
                val effectiveRaw = lastSet.effectiveWeightLbs ?: lastSet.rawWeightLbs
                // A multiplier of zero or below skips conversion, avoiding division by zero or a
                // sign flip.
                if (effectiveRaw != null && effectiveMultiplier > 0.0) {
                    // Example: effective 97, offset 10, multiplier 2, step 5 gives 43.5. Then
                    // 43.5/5 = 8.7, which rounds to 9, giving 45.
                    val converted = roundToStep(
                        (effectiveRaw - effectiveOffsetLbs) / effectiveMultiplier,
                        weightStepLbs
                    )
                    // The converted weight replaces the raw one even when no hint text is
                    // produced.
                    finalWeight = converted
                    // A hint appears only when a raw weight existed and conversion changed it.
                    if (lastSet.rawWeightLbs != null && converted != lastSet.rawWeightLbs) {
                        // The label falls back from machine name, to location name, to "other
                        // gym".
                        val machineLabel = fallbackMatch.sessionExercise.machineName
                            .ifBlank { fallbackMatch.session.locationNameSnapshot.ifBlank { "other gym" } }
                        equipHint = "Converted from $machineLabel (${fmtNum(lastSet.rawWeightLbs)}lb → ${fmtNum(converted)}lb)"
                    }
                }
            }
            return AutoPopulateSuggestion(
                rawWeightLbs = finalWeight,
                reps = lastSet.reps,
                distanceMiles = lastSet.distanceMiles,
                durationSeconds = lastSet.durationSeconds,
                restSeconds = restSeconds,
                weightStep = weightStepLbs,
                weightMultiplier = effectiveMultiplier,
                weightOffsetLbs = effectiveOffsetLbs,
                lastSessionSummary = lastTimeHint,
                lastSessionNote = sessionNote,
                ghostHint = null,
                crossGymConversionNote = equipHint,
                lastSessionSets = otherMachines,
                lastSessionLabel = historyLabel
            )
        }

        // ── No history at all (first ever use of this exercise) ──────────────
        // Offer the routine target as a starting point.
        val targetDuration = routineItemTarget?.targetDurationMinutes?.let { it * 60 }
            ?: routineItemTarget?.let { item ->
                val dist = item.targetDistanceMiles
                // Duration comes from distance times pace, for example 3 mi at 600 s/mi is 1800 s.
                // A minutes target wins when set, so 20 min gives 1200 s. toInt drops any
                // fraction.
                val pace = item.targetPaceSecondsPerMile
                if (dist != null && pace != null) (dist * pace).toInt() else null
            }
        // Last-session sets and label are not passed here, so they take the constructor's
        // defaults. The note can still come from a history entry that has no sets.
        return AutoPopulateSuggestion(
            rawWeightLbs          = routineItemTarget?.targetWeightLbs,
            reps               = routineItemTarget?.targetReps,
            distanceMiles      = routineItemTarget?.targetDistanceMiles,
            durationSeconds    = targetDuration,
            restSeconds = restSeconds,
            weightStep      = weightStepLbs,
            weightMultiplier         = effectiveMultiplier,
            weightOffsetLbs          = effectiveOffsetLbs,
            lastSessionSummary       = null,
            lastSessionNote    = sessionNote,
            ghostHint       = null,
            crossGymConversionNote      = null
        )
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    /** Rounds value to the nearest step, then clamps the result at 0. */
    fun roundToStep(value: Double, step: Double): Double {
        // A step of zero or below returns the value as is, neither rounded nor clamped.
        if (step <= 0.0) return value
        // rint rounds halves to even, so 42.5 with step 5 becomes 40, not 45. A conversion such as
        // (5 − 10)/1 = −5 is clamped to 0.
        return (Math.rint(value / step) * step).coerceAtLeast(0.0)
    }

    /**
     * An empty list yields an empty string.
     */
    fun formatSetsCompact(type: ExerciseType, sets: List<SetEntryEntity>): String =
        sets.joinToString(", ") { formatSingleSet(type, it) }

    /**
     * Every ExerciseType branch shown yields a non-empty string, with fallbacks "—", "0 reps" or
     * "1 set".
     */
    fun formatSingleSet(type: ExerciseType, set: SetEntryEntity): String = when (type) {
        ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
            val w = set.rawWeightLbs?.let { fmtNum(it) }
            val r = set.reps
            when {
                // For example, 135.0 lb and 8 reps gives "135lb × 8".
                w != null && r != null -> "${w}lb × $r"
                w != null              -> "${w}lb"
                r != null              -> "$r reps"
                else                   -> "—"
            }
        }
        // Missing reps display as "0 reps" rather than a dash.
        ExerciseType.BODYWEIGHT -> {
            "${set.reps ?: 0} reps"
        }
        ExerciseType.CARDIO -> {
            val parts = buildList {
                set.distanceMiles?.let { add("${fmtNum(it)}mi") }
                // 1200 s prints "20min" and 90 s prints "1:30". Combined with distance this gives,
                // for example, "3.1mi 20min".
                set.durationSeconds?.let { s ->
                    // Whole minutes as "Nmin", otherwise "m:ss"
                    if (s % 60 == 0) add("${s/60}min")
                    else add("${s/60}:${String.format(Locale.US, "%02d", s%60)}")
                }
            }.joinToString(" ")
            // Shown when neither distance nor duration is set.
            parts.ifBlank { "1 set" }
        }
    }

    /**
     * Whole values drop the decimal, so 45.0 gives "45". Others keep one place, so 2.5 gives
     * "2.5". Locale.US keeps the dot separator.
     */
    fun fmtNum(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.US, "%.1f", v)

    /**
     * Names the two calibration modes of the machine calibration sheet: a multiplier is a cable's
     * pulley ratio, an offset is a machine's weight stack feeling lighter or heavier.
     */
    fun multiplierModeLabel(category: EquipmentCategory): String =
        if (category == EquipmentCategory.CABLE) "Pulley ratio" else "Multiplier"

    /**
     * Only MACHINE gets "Stack offset"; all other categories, including CABLE, get "Offset".
     */
    fun offsetModeLabel(category: EquipmentCategory): String =
        if (category == EquipmentCategory.MACHINE) "Stack offset" else "Offset"
}
