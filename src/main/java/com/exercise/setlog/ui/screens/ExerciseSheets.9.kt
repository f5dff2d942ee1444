package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.WeightUnit
import com.exercise.setlog.ui.components.SetLogFormSheet

// ── Edit logged set ───────────────────────────────────────────────────────────

@Composable
fun EditSetDialog(
    set:          SetEntryEntity,
    exerciseType: ExerciseType,
    onDismiss:    () -> Unit,
    onSave:       (weightLb: Double?, reps: Int?, distMiles: Double?, durSecs: Int?, note: String?) -> Unit,
    onDelete:     () -> Unit
) {
    // Pre-fill with the set's existing values
    var weightUnit by remember { mutableStateOf(WeightUnit.LB) }
    // Weight is stored in pounds, so the unit starts at LB to match the pre-filled number.
    // Switching units clears the text rather than converting it.
    var weightText by remember { mutableStateOf(set.rawWeightLbs?.let { AutoPopulateEngine.fmtNum(it) } ?: "") }
    var repsText   by remember { mutableStateOf(set.reps?.toString() ?: "") }
    var distUnit   by remember { mutableStateOf(DistanceUnit.MI) }
    var distText   by remember { mutableStateOf(set.distanceMiles?.let { AutoPopulateEngine.fmtNum(it) } ?: "") }
    // Duration is stored in seconds but edited in minutes. For example, 90 s shows as 1.5. On
    // save, minutes times 60 is truncated, so 1.25 becomes 75 s and 0.01 becomes 0 s.
    var durMinText by remember { mutableStateOf(set.durationSeconds?.let { AutoPopulateEngine.fmtNum(it / 60.0) } ?: "") }
    // A blank note is saved as null, not as an empty string.
    var noteText   by remember { mutableStateOf(set.note) }

    // setIndex is zero-based, so the first set is titled "#1".
    SetLogFormSheet(
        title       = "Edit Set #${set.setIndex + 1}",
        onDismiss   = onDismiss,
        confirmText = "Save",
        onConfirm   = {
            // Only the fields shown for this exercise type are saved
            val weighted = exerciseType == ExerciseType.WEIGHTED || exerciseType == ExerciseType.ASSISTED
            val cardio   = exerciseType == ExerciseType.CARDIO
            val wt  = if (weighted) weightText.trim().toDoubleOrNull()?.let { w ->
                when (weightUnit) { WeightUnit.KG -> w / 0.453592; else -> w }
            } else null
            val rep = if (!cardio) repsText.trim().toIntOrNull() else null
            val dm  = if (cardio) distText.trim().toDoubleOrNull()?.let { d ->
                when (distUnit) { DistanceUnit.KM -> d * 0.621371; else -> d }
            } else null
            val ds  = if (cardio) durMinText.trim().toDoubleOrNull()?.let { (it * 60).toInt() } else null
            onSave(wt, rep, dm, ds, noteText.takeIf { it.isNotBlank() })
        },
        deleteText  = "Delete",
        onDelete    = onDelete,
        extraContent = {
            when (exerciseType) {
                // The filter allows more than one '.', and text such as "1.2.3" fails to parse, so
                // the weight saves as null. In kg, the value is divided by 0.453592, so 100 kg
                // saves as about 220.46 lb.
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
                    OutlinedTextField(
                        value = weightText,
                        onValueChange = { weightText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { WeightUnitLabel(weightUnit) },
                        trailingIcon = { WeightUnitTrailing(weightUnit) { weightUnit = it; weightText = "" } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Reps accept digits only. A number too large for Int fails toIntOrNull and
                    // saves as null.
                    OutlinedTextField(
                        value = repsText,
                        onValueChange = { repsText = it.filter { c -> c.isDigit() } },
                        label = { Text("Reps") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Bodyweight sets show only reps, and the save step sends null for weight,
                // distance and duration.
                ExerciseType.BODYWEIGHT -> {
                    OutlinedTextField(
                        value = repsText,
                        onValueChange = { repsText = it.filter { c -> c.isDigit() } },
                        label = { Text("Reps") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Cardio sets save null reps and weight. A distance in km is multiplied by
                // 0.621371, so 10 km saves as 6.21371 mi.
                ExerciseType.CARDIO -> {
                    OutlinedTextField(
                        value = distText,
                        onValueChange = { distText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { DistanceUnitLabel(distUnit) },
                        trailingIcon = { DistanceUnitTrailing(distUnit) { distUnit = it; distText = "" } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = durMinText,
                        onValueChange = { durMinText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { Text("Duration (min)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            OutlinedTextField(
                value = noteText,
                onValueChange = { noteText = it },
                label = { Text("Note") },
                placeholder = { Text("Optional") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}
