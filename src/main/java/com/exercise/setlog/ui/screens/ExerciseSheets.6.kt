package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.surfaceOutline

// --- Machine Setting Dialog ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MachineSettingDialog(
    setting: MachineSetting?,
    isMachine: Boolean = true,
    showCalibrationShortcut: Boolean = false,
    onOpenCalibration: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    onSave: (MachineSetting) -> Unit,
    onRemove: (() -> Unit)?
) {
    // Keyed on setting, so passing a different setting resets the draft; a null setting starts
    // both fields empty for adding.
    var key by remember(setting) { mutableStateOf(setting?.key ?: "") }
    var value by remember(setting) { mutableStateOf(setting?.value ?: "") }
    val options = if (isMachine) {
        listOf("Seat", "Pulley", "Pad", "Pin", "Handle", "Attachment")
    } else {
        listOf("Bench", "Rack", "Safeties", "Grip", "Pad", "Damper")
    }
    
    SetLogFormSheet(
        title = when {
            // Edit titles are checked first, so a non-null setting always gets an "Edit" title.
            setting != null && isMachine -> "Edit Machine Setting"
            setting != null -> "Edit Setup Setting"
            isMachine -> "Add Machine Setting"
            else -> "Add Setup Setting"
        },
        confirmLabel = "Save",
        confirmEnabled = key.isNotBlank() && value.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = {
            if (key.isNotBlank() && value.isNotBlank()) {
                // Values are trimmed before saving, so " Seat " becomes "Seat". The blank check
                // matches confirmEnabled, so a whitespace-only key or value is never saved.
                onSave(MachineSetting(key.trim(), value.trim()))
            }
        },
        secondaryLabel = if (onRemove != null) "Remove" else null,
        onSecondaryAction = onRemove
    ) {
        // A chip shows as selected only when the key matches its text exactly: typing "seat"
        // selects nothing. Tapping a chip replaces any typed key.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = key == option,
                    onClick = { key = option },
                    label = { Text(option, style = MaterialTheme.typography.labelSmall) }
                )
            }
        }
        OutlinedTextField(
            value = key, onValueChange = { key = it },
            label = { Text("Setting") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = value, onValueChange = { value = it },
            label = { Text("Value") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Both the flag and the callback are required; the flag alone shows nothing.
        if (showCalibrationShortcut && onOpenCalibration != null) {
            HorizontalDivider(color = surfaceOutline)
            TextButton(
                onClick = onOpenCalibration,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Settings, null)
                Spacer(Modifier.width(8.dp))
                Text("Open hexagon calibration")
            }
        }
    }
}
