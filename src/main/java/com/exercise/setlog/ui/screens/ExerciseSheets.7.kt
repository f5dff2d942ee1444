package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.EquipmentAnomaly
import com.exercise.setlog.domain.EquipmentAnomalyKind
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.accentBlue
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import kotlin.math.abs
import kotlin.math.round

// Sheet for naming the machine used at a gym and calibrating how its weight feels
// (multiplier or offset), plus the weight step.
@Composable
fun MachineCalibrationDialog(
    exerciseName: String,
    equipmentCategory: EquipmentCategory,
    gymName: String,
    currentMachineName: String,
    availableMachines: List<String>,
    defaultMultiplier: Double,
    defaultOffsetLbs: Double,
    defaultStep: Double,
    defaultGymCable: Boolean,
    anomaly: EquipmentAnomaly?,
    onSwitchMachine: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String, Double, Double, Double, Boolean) -> Unit
) {
    // Seed the form from the existing calibration, or from the anomaly suggestion
    val suggestedMult = anomaly?.suggestedMultiplier ?: defaultMultiplier
    val suggestedOffsetLbs = (anomaly?.suggestedOffsetLbs ?: defaultOffsetLbs).toDouble()
    // These states are remembered without keys, so they are seeded once. Later changes to the
    // defaults or the anomaly do not reset the form.
    var machineName by remember { mutableStateOf(currentMachineName) }
    var priorLabel by remember { mutableStateOf("") }
    var calibrationMode by remember {
        mutableStateOf(
            when {
                // A multiplier off 1.0 by more than 0.01 wins over any offset. Mode 0 is Standard,
                // 1 is multiplier, 2 is offset.
                abs(suggestedMult - 1.0) > 0.01 -> 1
                // Offsets within 0.1 lb of zero count as Standard.
                abs(suggestedOffsetLbs) > 0.1 -> 2
                else -> 0
            }
        )
    }
    // Seeded even in Standard mode, so switching to multiplier mode shows the stored value.
    var multText by remember { mutableStateOf(AutoPopulateEngine.fmtNum(suggestedMult)) }
    // Offsets are shown rounded to whole pounds, so -7.6 becomes "-8", and zero leaves the field
    // empty. A saved 2.4 therefore comes back as "2" on the next save.
    var offsetText by remember { mutableStateOf(round(suggestedOffsetLbs).toInt().let { if (it != 0) it.toString() else "" }) }
    // When an anomaly fired, its suggestion decides the initial gym-wide cable default.
    var applyAsGymCableDefault by remember {
        mutableStateOf(
            if (anomaly != null) anomaly.suggestGymCableDefault else defaultGymCable
        )
    }
    var step by remember { mutableStateOf(defaultStep) }

    val stepPresets = listOf(2.5, 5.0, 10.0, 15.0)
    // Reset is only offered when the stored calibration is not neutral. It saves neutral values,
    // clears the prior label and turns off the gym cable default, but keeps the name and step.
    val showReset = abs(defaultMultiplier - 1.0) > 0.01 || abs(defaultOffsetLbs) > 0.1

    // Retitle when launched from a machine-offset-jump anomaly.
    val dialogTitle = if (anomaly?.kind == EquipmentAnomalyKind.MACHINE_OFFSET_JUMP) {
        "Describe Machine"
    } else {
        "Machine & Calibration"
    }

    // Save sends only the active mode's value and neutral values for the others (multiplier 1.0,
    // offset 0.0). Text that won't parse, such as "1.2.0", saves as neutral too.
    SetLogFormSheet(
        title = dialogTitle,
        subtitle = "$exerciseName · $gymName (${equipmentCategory.label})",
        onDismiss = onDismiss,
        "Save",
        onSave = {
            val mult = if (calibrationMode == 1) (multText.toDoubleOrNull() ?: 1.0) else 1.0
            val offset = if (calibrationMode == 2) (offsetText.toDoubleOrNull() ?: 0.0) else 0.0
            onSave(machineName, priorLabel.trim(), mult, offset, step, applyAsGymCableDefault)
        },
        secondaryAction = if (showReset) "Reset" else null,
        onSecondary = if (showReset) {
            { onSave(machineName, "", 1.0, 0.0, step, false) }
        } else null
    ) {
                    // The anomaly text comes before the form so the reason for calibrating is read
                    // first.
                    if (anomaly != null) {
                        Text(
                            "${anomaly.headline}. ${anomaly.detail}",
                            style = MaterialTheme.typography.bodySmall,
                            color = accentBlue
                        )
                    }
                    // One-tap switch between the machines known at this gym.
                    if (availableMachines.isNotEmpty()) {
                        Text("Switch machine at $gymName", style = MaterialTheme.typography.labelMedium,
                            color = textSecondary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            availableMachines.forEach { name ->
                                FilterChip(
                                    selected = name == currentMachineName,
                                    onClick = { onSwitchMachine(name) },
                                    label = { Text(name, style = MaterialTheme.typography.labelSmall) }
                                )
                            }
                        }
                    }
                    OutlinedTextField(value = machineName, onValueChange = { machineName = it },
                        label = { Text("Machine Name (this gym)") },
                        placeholder = { Text("e.g. Cable Tower 2") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    // Only asked when naming a machine for the first time at this gym after a
                    // same-gym anomaly: labels the earlier history under a prior machine name.
                    if (currentMachineName.isBlank() && machineName.isNotBlank()) {
                        // A cross-gym anomaly or a lack of anomaly hides the field, so priorLabel
                        // is saved as "" unless it was typed here.
                        if (anomaly != null && !anomaly.isCrossGym) {
                            OutlinedTextField(value = priorLabel, onValueChange = { priorLabel = it },
                                label = { Text("Label for your previous batch") },
                                placeholder = { Text("Optional. Tags the logs you already see as the old machine (same gym)") },
                                singleLine = true, modifier = Modifier.fillMaxWidth())
                        }
                    }

                    // Calibration mode, then a typed multiplier with common-value presets.
                    Text("Weight feel vs. typical", style = MaterialTheme.typography.labelMedium,
                        color = textSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(
                            0 to "Standard",
                            1 to AutoPopulateEngine.multiplierModeLabel(equipmentCategory),
                            2 to AutoPopulateEngine.offsetModeLabel(equipmentCategory),
                        ).forEach { (mode, label) ->
                            FilterChip(selected = calibrationMode == mode,
                                onClick = {
                                    if (mode == 1 && multText.isBlank()) multText = "1.00"
                                    calibrationMode = mode
                                },
                                label = { Text(label) })
                        }
                    }
                    if (calibrationMode == 1) {
                        // Tapping a preset chip replaces the whole typed value.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf(0.90, 1.00, 1.10, 1.20).forEach { preset ->
                                SuggestionChip(
                                    onClick = { multText = AutoPopulateEngine.fmtNum(preset) },
                                    label = { Text(AutoPopulateEngine.fmtNum(preset)) }
                                )
                            }
                        }
                        // only digits and "." are accepted
                        OutlinedTextField(value = multText,
                            onValueChange = { multText = it.filter { c -> c.isDigit() || c == '.' } },
                            label = { Text("Multiplier (1.00 = standard)") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal))
                        // The checkbox writes applyAsGymCableDefault, which the save action reads.
                        if (equipmentCategory == EquipmentCategory.CABLE) {
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    applyAsGymCableDefault = !applyAsGymCableDefault
                                },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = applyAsGymCableDefault,
                                    onCheckedChange = { applyAsGymCableDefault = it }
                                )
                                Text(
                                    "Default for all Cable lifts at $gymName",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = textPrimary
                                )
                            }
                        }
                    }
                    if (calibrationMode == 2) {
                        // Live caption decoding the sign of the typed offset.
                        val offsetVal = offsetText.toDoubleOrNull() ?: 0.0
                        // A lone "-" does not parse, so it reads as 0 and shows the sign hint
                        // rather than a value.
                        val offsetCaption = when {
                            offsetVal < 0 -> "Stack feels ${AutoPopulateEngine.fmtNum(-offsetVal)} lb lighter than typical"
                            offsetVal > 0 -> "Stack feels ${AutoPopulateEngine.fmtNum(offsetVal)} lb heavier than typical"
                            else -> "Negative = easier stack (lifted more), positive = harder stack"
                        }
                        OutlinedTextField(value = offsetText,
                            onValueChange = { offsetText = it.filterIndexed { index, c ->
                                c.isDigit() || c == '.' || (c == '-' && index == 0)
                            } },
                            label = { Text("Offset (lbs); negative = easier stack") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number),
                            supportingText = { Text(offsetCaption) })
                    }

                    // Weight +/- increment, chosen from the preset chips.
                    Text("Weight +/- Step (lbs)", style = MaterialTheme.typography.labelMedium,
                        color = textSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The step can only be changed through these presets. A stored step
                        // outside them, such as 7.5, is kept until a chip is tapped. The chips do
                        // not mark the current step.
                        stepPresets.forEach { preset ->
                            SuggestionChip(
                                onClick = { step = preset },
                                label = { Text(AutoPopulateEngine.fmtNum(preset)) }
                            )
                        }
                    }
    }
}
