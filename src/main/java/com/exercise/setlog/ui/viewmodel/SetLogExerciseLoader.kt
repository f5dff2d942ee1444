/*
 * Picks the active session exercise and rebuilds its input state from repository lookups, routine
 * data, a computed suggestion and an anomaly check. applyLoadedState clears state when there is
 * nothing to show. Otherwise it derives machine names, the weight multiplier and offset, and
 * routine targets. It writes _activeInput and may set _selectedSessionExerciseId. It relies on
 * lastLoadedLocationId and lastLoadedMachineName surviving between calls, which decides whether
 * the user's current entries are kept or replaced.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.EquipmentAnomalyDetector
import kotlin.math.abs

/**
 * Builds the active exercise input for the selected session exercise from the loaded session,
 * its equipment profiles and history, and writes it to [SetLogViewModel._activeInput].
 */
internal suspend fun SetLogViewModel.applyLoadedState(
    triple: Triple<WorkoutSessionWithDetails?, String?, Pair<List<LocationEntity>, Set<String>>>,
) {
    val (details, selId, locationsAndUncal) = triple
    val (locations, uncalibratedEquipmentIds) = locationsAndUncal

    // With no session, the selection and both last-loaded markers are reset, so the next loaded
    // session always gets a fresh input instead of a copy.
    if (details == null) {
        _activeInput.value = null
        _selectedSessionExerciseId.value = null
        lastLoadedLocationId = null
        lastLoadedMachineName = null
        return
    }
    val ordered = details.orderedExercises
    // The "__NONE__" selection and an empty exercise list clear only the input. The selection and
    // the last-loaded markers stay as they were.
    if (ordered.isEmpty() || selId == "__NONE__") {
        _activeInput.value = null
        return
    }
    val selected = if (selId != null) {
        // If the selected id is not in this session, the function returns with nothing changed,
        // and the notification sync is skipped too.
        ordered.firstOrNull { it.sessionExercise.id == selId } ?: return
    } else {
        // With no selection, the last exercise in order is used and written back as the selection.
        val fallback = ordered.last()
        _selectedSessionExerciseId.value = fallback.sessionExercise.id
        fallback
    }

    val machineName = selected.sessionExercise.machineName.trim()
    val locationId = details.session.locationId
    val profile = repo.getEquipmentProfile(selected.exercise.id, locationId, machineName)
    val allProfiles = repo.getEquipmentProfilesForExerciseAtLocation(selected.exercise.id, locationId)
    val history = repo.getExerciseHistory(selected.exercise.id, details.session.id)
    // Only history from the current location supplies machine names, and blank names are dropped.
    val historyMachines = history
        .filter { it.session.locationId == locationId }
        .mapNotNull { it.sessionExercise.machineName.trim().takeIf(String::isNotBlank) }
    val equipmentMachines = allProfiles.mapNotNull { it.machineName.trim().takeIf(String::isNotBlank) }
    val sessionMachines = listOfNotNull(machineName.takeIf(String::isNotBlank))
    // distinct is case-sensitive and runs before the case-insensitive sort, so "Row" and "row"
    // both stay in the list.
    val machineNames = (equipmentMachines + historyMachines + sessionMachines)
        .distinct()
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    val locationEntity = locationId?.let { id -> locations.firstOrNull { it.id == id } }
    val hasCalibration = profile?.isCalibrated == true
    // The gym-wide cable default is used only for uncalibrated cable exercises where it differs
    // from 1.0 by more than 0.01. For example, 0.5 qualifies because |0.5 - 1.0| = 0.5. A value of
    // 1.005 does not qualify, because the difference is only 0.005.
    val cableDefaultMult =
        if (
            selected.exercise.equipmentCategory == EquipmentCategory.CABLE &&
            !hasCalibration &&
            locationEntity != null &&
            abs(locationEntity.defaultCableMultiplier - 1.0) > 0.01
        ) {
            locationEntity.defaultCableMultiplier
        } else {
            null
        }
    val effectiveWeightMultiplier =
        if (selected.exercise.equipmentCategory.supportsMachineCalibration) {
            when {
                // hasCalibration is true only when profile is non-null, so the non-null assertion
                // holds here. The order of the cases is: calibrated profile, then gym cable
                // default, then uncalibrated profile, then 1.0.
                hasCalibration -> profile!!.weightMultiplier
                cableDefaultMult != null -> cableDefaultMult
                profile != null -> profile.weightMultiplier
                else -> 1.0
            }
        } else {
            1.0
        }
    val effectiveWeightOffsetLbs =
        if (selected.exercise.equipmentCategory.supportsMachineCalibration) {
            profile?.weightOffsetLbs ?: 0.0
        } else {
            0.0
        }

    val selectedRoutine =
        details.session.routineId?.let { routineId ->
            routines.value.firstOrNull { it.routine.id == routineId }
        }
    // The routine item is matched by the session exercise's routineItemId first. If that fails,
    // the first item with the same exercise id is used.
    val selectedRoutineItem = selectedRoutine?.orderedItems?.let { items ->
        items.firstOrNull { it.id == selected.sessionExercise.routineItemId }
            ?: items.firstOrNull { it.exerciseId == selected.exercise.id }
    }
    // A run target is set only for a RUN routine, a cardio exercise named "Run" (ignoring case),
    // and no sets logged yet. It overrides the suggested distance and duration in a fresh input
    // only.
    val selectedRoutineRunTarget = selectedRoutine
        ?.takeIf { routine ->
            routine.routine.routineKind == RoutineKind.RUN &&
                selected.exercise.type == ExerciseType.CARDIO &&
                selected.exercise.name.equals("Run", ignoreCase = true) &&
                selected.orderedSets.isEmpty()
        }
        ?.routine

    val suggestion = AutoPopulateEngine.compute(
        exercise = selected.exercise,
        currentLocationId = locationId,
        currentProfile = profile,
        currentSessionSets = selected.orderedSets,
        history = history,
        globalDefaultRestSeconds = prefs.timerPrefs.value.globalDefaultRestSeconds,
        currentMachineName = machineName,
        effectiveMultiplier = effectiveWeightMultiplier,
        effectiveOffsetLbs = effectiveWeightOffsetLbs,
        routineItemTarget = selectedRoutineItem,
    )

    // Session exercises whose id is in the given set skip anomaly detection entirely and get no
    // anomaly.
    val anomaly = if (selected.sessionExercise.id in uncalibratedEquipmentIds) {
        null
    } else {
        EquipmentAnomalyDetector.detect(
            exercise = selected.exercise,
            currentLocationId = locationId,
            currentMachineName = machineName,
            effectiveMultiplier = effectiveWeightMultiplier,
            effectiveOffsetLbs = effectiveWeightOffsetLbs,
            currentSessionSets = selected.orderedSets,
            history = history,
        )
    }
    val currentInput = _activeInput.value
    val isSameSessionExercise = currentInput?.sessionExerciseId == selected.sessionExercise.id
    val isSameLocation = lastLoadedLocationId == locationId
    val isSameMachine = lastLoadedMachineName == machineName

    // The markers are updated before the input is built, so the next call compares against this
    // load.
    lastLoadedLocationId = locationId
    lastLoadedMachineName = machineName

    // When the session exercise, location and machine are all unchanged, the copy keeps the user's
    // weight, reps, distance, duration, rest and flag. Only derived fields are refreshed, and
    // weightStep falls back to the current value if there is no profile.
    _activeInput.value = if (currentInput != null && isSameSessionExercise && isSameLocation && isSameMachine) {
        currentInput.copy(
            exercise = selected.exercise,
            profile = profile,
            machineName = machineName,
            availableMachinesAtGym = machineNames,
            weightStep = profile?.weightStep ?: currentInput.weightStep,
            weightMultiplier = effectiveWeightMultiplier,
            weightOffsetLbs = effectiveWeightOffsetLbs,
            isGymCableDefaultActive = cableDefaultMult != null,
            detectedAnomaly = anomaly,
            routineItemTarget = selectedRoutineItem,
            pinnedCues = selected.exercise.pinnedCues,
            sessionNote = selected.sessionExercise.sessionNote,
            suggestion = suggestion,
        )
    } else {
        // A fresh input seeds its values from the suggestion. For example, durationSeconds of 90
        // becomes 1.5 minutes unless a run target supplies targetDurationMinutes.
        ActiveExerciseInput(
            sessionExerciseId = selected.sessionExercise.id,
            exercise = selected.exercise,
            profile = profile,
            machineName = machineName,
            availableMachinesAtGym = machineNames,
            rawWeightLbs = suggestion.rawWeightLbs,
            reps = suggestion.reps,
            distanceMiles = selectedRoutineRunTarget?.targetDistanceMiles
                ?: suggestion.distanceMiles,
            durationMinutes = selectedRoutineRunTarget?.targetDurationMinutes?.toDouble()
                ?: suggestion.durationSeconds?.div(60.0),
            restSeconds = suggestion.restSeconds,
            false,
            weightStep = suggestion.weightStep,
            weightMultiplier = effectiveWeightMultiplier,
            weightOffsetLbs = effectiveWeightOffsetLbs,
            isGymCableDefaultActive = cableDefaultMult != null,
            detectedAnomaly = anomaly,
            routineItemTarget = selectedRoutineItem,
            pinnedCues = selected.exercise.pinnedCues,
            sessionNote = selected.sessionExercise.sessionNote,
            suggestion = suggestion,
        )
    }
    // This is reached only on a full load. The early returns above skip the notification sync.
    syncNotificationTemplate()
}
