package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.components.SetLogFormSheet

private fun calibrationName(state: MutableState<String>): String = state.value

private fun calibrationSeat(state: MutableState<String>): String = state.value

internal fun calibrationMode(state: MutableState<Int>): Int = state.value

internal fun setCalibrationMode(state: MutableState<Int>, value: Int) { state.value = value }

internal fun calibrationPctText(state: MutableState<String>): String = state.value

private fun calibrationLbsText(state: MutableState<String>): String = state.value

private fun calibrationOverride(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationOverride(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun calibrationBarbell(state: MutableState<Double>): Double = state.value

internal fun setCalibrationBarbell(state: MutableState<Double>, value: Double) { state.value = value }

/**
 * Percent per hole counts only in mode 1 and lbs per hole only in mode 2; the other slot gets its
 * neutral 1.0 or 0.0. Unparsable text falls back to that neutral value before clamping, so "25" in
 * mode 1 saves 10.0. The override flag survives only in mode 1.
 */
private fun saveCalibration(onSave: (String, String?, Double, Double, Double, Boolean) -> Unit, calcMode: MutableState<Int>, pctPerHole: MutableState<String>, lbsPerHole: MutableState<String>, machineName: MutableState<String>, seat: MutableState<String>, barbell: MutableState<Double>, overridden: MutableState<Boolean>) {
        onSave(
            calibrationName(machineName).trim(),
            calibrationSeat(seat).trim().ifBlank { null },
            if (calibrationMode(calcMode) == 1)
                (calibrationPctText(pctPerHole).toDoubleOrNull() ?: 1.0).coerceIn(0.1, 10.0)
            else 1.0,
            if (calibrationMode(calcMode) == 2)
                (calibrationLbsText(lbsPerHole).toDoubleOrNull() ?: 0.0).coerceIn(-200.0, 200.0)
            else 0.0,
            calibrationBarbell(barbell),
            calibrationMode(calcMode) == 1 && calibrationOverride(overridden),
        )
    }

// Resets the calibration values, keeping only the machine name and barbell weight.
private fun resetCalibration(onReset: (String, String?, Double, Double, Double, Boolean) -> Unit, machineName: MutableState<String>, barbell: MutableState<Double>) {
        // Sends the same neutral values saveCalibration uses for an inactive mode, with no seat
        // and no override.
        onReset(
            calibrationName(machineName).trim(),
            null,
            1.0,
            0.0,
            calibrationBarbell(barbell),
            false,
        )
    }
