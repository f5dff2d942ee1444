package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.domain.WeightUnit

// State readers and writers used by the dialogs and sheets in this file.

internal fun editSetWeightUnit(state: MutableState<WeightUnit>): WeightUnit = state.value

internal fun editSetWeightText(state: MutableState<String>): String = state.value

private fun editSetRepsText(state: MutableState<String>): String = state.value

internal fun editSetDistanceUnit(state: MutableState<DistanceUnit>): DistanceUnit = state.value

internal fun editSetDistanceText(state: MutableState<String>): String = state.value

private fun editSetMinutesText(state: MutableState<String>): String = state.value

private fun editSetNotes(state: MutableState<String>): String = state.value

// Converts the entered values from display units and hands the edited set to onConfirm.
private fun submitEditSet(type: ExerciseType, onConfirm: (weightLbs: Double?, reps: Int?, distanceMiles: Double?, durationSec: Int?, notes: String) -> Unit, weightValue: MutableState<String>, weightUnit: MutableState<WeightUnit>, repsValue: MutableState<String>, notesValue: MutableState<String>, distanceValue: MutableState<String>, distanceUnit: MutableState<DistanceUnit>, cardioMinutesValue: MutableState<String>) {
    // Fields that fail to parse become null instead of blocking the confirm. Notes are always
    // trimmed and never null.
    when (type) {
        // Both types store weight in pounds whatever unit was entered, so the unit state must
        // match the text being parsed.
        ExerciseType.WEIGHTED, ExerciseType.ASSISTED ->
            onConfirm(
                editSetWeightText(weightValue).toDoubleOrNull()?.let { UnitConversion.displayToLbs(it, editSetWeightUnit(weightUnit)) },
                editSetRepsText(repsValue).toIntOrNull(),
                null,
                null,
                editSetNotes(notesValue).trim(),
            )
        // Any leftover weight text is ignored and only reps are sent.
        ExerciseType.BODYWEIGHT -> onConfirm(null, editSetRepsText(repsValue).toIntOrNull(), null, null, editSetNotes(notesValue).trim())
        // Distance is stored in miles and duration in whole seconds. Minutes may be fractional and
        // are truncated, so "1.5" gives 90 and "0.99" gives 59 (from 59.4). Weight and reps are
        // never sent for cardio.
        ExerciseType.CARDIO -> onConfirm(
            null,
            null,
            editSetDistanceText(distanceValue).toDoubleOrNull()?.let { UnitConversion.displayToMiles(it, editSetDistanceUnit(distanceUnit)) },
            editSetMinutesText(cardioMinutesValue).toDoubleOrNull()?.let { (it * 60).toInt() },
            editSetNotes(notesValue).trim(),
        )
    }
}

private fun setFuzzySearchText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFuzzySearchMuscleGroup(state: MutableState<MuscleGroup>, group: MuscleGroup) {
    state.value = group
}

/**
 * The type is nullable, so the stored value can be set back to null.
 */
internal fun setFuzzySearchExerciseType(state: MutableState<ExerciseType?>, type: ExerciseType?) {
    state.value = type
}

internal fun setMachineSettingField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMachineSettingField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setCalibrationField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setExerciseNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setEditSetWeightUnit(state: MutableState<WeightUnit>, unit: WeightUnit) {
    state.value = unit
}

internal fun setEditSetWeightText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetRepsText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setEditSetDistanceUnit(state: MutableState<DistanceUnit>, unit: DistanceUnit) {
    state.value = unit
}

internal fun setEditSetDistanceText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetMinutesText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetNotes(state: MutableState<String>, s: String) {
    state.value = s
}
