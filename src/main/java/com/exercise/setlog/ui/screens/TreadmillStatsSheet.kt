/*
 * Provides a bottom-sheet form for logging a treadmill run, built on SetLogFormSheet. Every field
 * is held as remembered text and is re-parsed on each recomposition into a distance (passed
 * through UnitConversion.displayToMiles) and a duration in seconds. Those parsed values drive the
 * save button, a live pace and speed row, and the confirm callback that hands everything to
 * onSave. The mi/km toggle rewrites the distance and peak-speed text in place, and
 * parseTreadmillDurationInput turns the typed duration into seconds.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import java.util.Locale

/**
 * Saving is enabled when at least one of distance or duration is positive. Incline, heart rate,
 * peak speed and calories are passed to onSave as null when they are blank or do not parse.
 */
@Composable
fun TreadmillStatsSheet(
    initialDistance: Double?,
    initialDurationMin: Double?,
    onDismiss: () -> Unit,
    onSave: (distance: Double, durationSeconds: Int, incline: Double?, avgHr: Int?, peakSpeed: Double?, calories: Int?) -> Unit
) {
    // The unit starts as MI every time the sheet enters composition, so any initialDistance is
    // shown and read as miles.
    var distanceUnit by remember { mutableStateOf(DistanceUnit.MI) }
    var distanceText by remember {
        // Locale.US keeps the decimal separator as '.', which is the only separator the distance
        // filter lets through; for example, 2.5 becomes "2.50".
        mutableStateOf(initialDistance?.let { String.format(Locale.US, "%.2f", it) } ?: "")
    }
    var durationText by remember {
        mutableStateOf(
            initialDurationMin?.let {
                // Minutes become whole seconds with the fraction truncated, so 30.5 becomes 1830.
                // The formatted result is later read back by parseTreadmillDurationInput.
                RunMetricsEngine.formatDuration((it * 60.0).toInt())
            } ?: ""
        )
    }
    var inclineText by remember { mutableStateOf("") }
    var hrText by remember { mutableStateOf("") }
    var peakSpeedText by remember { mutableStateOf("") }
    var caloriesText by remember { mutableStateOf("") }

    // This is null when the text is empty or not a single number. The filter allows repeated dots,
    // so "1.2.3" gives null.
    val parsedDistMiles = distanceText.toDoubleOrNull()?.let {
        UnitConversion.displayToMiles(it, distanceUnit)
    }
    val parsedDurSec = parseTreadmillDurationInput(durationText)
    // parsedDurSec is already null for zero, but the > 0 check keeps this condition independent of
    // the parser's rule.
    val canSave = (parsedDistMiles != null && parsedDistMiles > 0.0) ||
            (parsedDurSec != null && parsedDurSec > 0)

    // The parsed values are keys because the lambda captures them as plain values. The text fields
    // and distanceUnit are state delegates read when the lambda runs, so they are current without
    // being keys.
    val onConfirm = remember(onSave, parsedDistMiles, parsedDurSec) {
        {
            val peakMiles = peakSpeedText.toDoubleOrNull()?.let {
                // In KM mode peak speed goes through the same km conversion as distance. In MI
                // mode the typed number is passed on unchanged.
                if (distanceUnit == DistanceUnit.KM) UnitConversion.displayToMiles(it, DistanceUnit.KM) else it
            }
            // A missing distance or duration is sent as 0.0 or 0, which can happen because canSave
            // needs only one of the two.
            onSave(
                parsedDistMiles ?: 0.0,
                parsedDurSec ?: 0,
                inclineText.toDoubleOrNull(),
                hrText.toIntOrNull(),
                peakMiles,
                caloriesText.toIntOrNull(),
            )
        }
    }

    SetLogFormSheet(
        title = "Treadmill Stats",
        subtitle = "Optional incline, heart rate, peak speed & calories",
        onDismiss = onDismiss,
        confirmLabel = "Log Run",
        confirmEnabled = canSave,
        onConfirm = onConfirm,
    ) {
        val gap = 10.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = distanceText,
                onValueChange = { distanceText = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1.15f),
                label = { Text(if (distanceUnit == DistanceUnit.KM) "Distance (km)" else "Distance (mi)") },
                trailingIcon = {
                    TextButton(onClick = {
                        // Switching units converts the entered distance and peak speed
                        val newUnit = if (distanceUnit == DistanceUnit.MI) DistanceUnit.KM else DistanceUnit.MI
                        val convert: (String) -> String = { text ->
                            text.toDoubleOrNull()?.let { value ->
                                val converted = if (newUnit == DistanceUnit.KM) {
                                    value * UnitConversion.KM_PER_MILE
                                } else {
                                    // Going from km back to mi uses the same helper that
                                    // normalises km input for saving, so the display and the saved
                                    // value agree.
                                    UnitConversion.displayToMiles(value, DistanceUnit.KM)
                                }
                                // Each toggle rounds to two decimals. Text that does not parse,
                                // including an empty field, is returned unchanged.
                                String.format(Locale.US, "%.2f", converted)
                            } ?: text
                        }
                        distanceText = convert(distanceText)
                        peakSpeedText = convert(peakSpeedText)
                        distanceUnit = newUnit
                    }) {
                        // The button label shows the unit currently in use, not the one a tap will
                        // switch to.
                        Text(if (distanceUnit == DistanceUnit.KM) "km" else "mi")
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            OutlinedTextField(
                value = durationText,
                onValueChange = { durationText = it.filter { c -> c.isDigit() || c == ':' } },
                modifier = Modifier.weight(0.85f),
                label = { Text("Duration") },
                placeholder = { Text("mm:ss") },
                singleLine = true,
            )
        }
        // This is stricter than canSave: the row needs both values, and a distance of 0.01 or less
        // hides it.
        if (parsedDistMiles != null && parsedDistMiles > 0.01 && parsedDurSec != null && parsedDurSec > 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(gap))
                    .background(SurfaceElevated)
                    .border(1.dp, SurfaceOutline, RoundedCornerShape(gap))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Pace: ${UnitConversion.formatPaceForUnit(parsedDistMiles, parsedDurSec, distanceUnit)}",
                    color = AccentBlue,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    "Speed: ${UnitConversion.formatSpeedForUnit(parsedDistMiles, parsedDurSec, distanceUnit)}",
                    color = TextPrimary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = inclineText,
                onValueChange = { inclineText = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1f),
                label = { Text("Incline %") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            OutlinedTextField(
                value = hrText,
                onValueChange = { hrText = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("Avg HR") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = peakSpeedText,
                onValueChange = { peakSpeedText = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1f),
                label = { Text(if (distanceUnit == DistanceUnit.KM) "Peak (km/h)" else "Peak (mph)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            OutlinedTextField(
                value = caloriesText,
                onValueChange = { caloriesText = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("Calories") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}

/**
 * Converts "h:mm:ss", "m:ss" or a bare number of minutes into total seconds. It returns null for
 * blank input, for more than three parts, and for a total that is not positive.
 */
private fun parseTreadmillDurationInput(raw: String): Int? {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return null
    // mapNotNull silently drops empty or non-numeric pieces, so "5::30" becomes [5, 30] and is
    // read as 330 seconds.
    val parts = trimmed.split(':').mapNotNull { it.toIntOrNull() }
    val total = when (parts.size) {
        // For example, "1:02:03" gives 3600 + 120 + 3 = 3723.
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        2 -> parts[0] * 60 + parts[1]
        // A single number is minutes, not seconds: "45" gives 2700.
        1 -> parts[0] * 60
        else -> null
    }
    // Inputs that add up to zero, such as "0:00", give null, so they cannot enable saving on their
    // own.
    return total?.takeIf { it > 0 }
}
