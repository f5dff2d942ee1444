/*
 * Draws the "Run Targets" card inside a lazy list item, where a user may enter optional distance,
 * duration and pace for a run. All four values are MutableState objects owned by the caller. Each
 * field reads its state and writes filtered text straight back, so the caller always sees the
 * stored, cleaned-up strings. The distance unit state is shared by the chips, the distance label
 * and toggle, and the pace label and placeholder, so all of them follow one unit.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * The opt-in is required because FlowRow is an experimental layout API. The LazyItemScope receiver
 * means this can only be called from inside a lazy list item.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.RunTargetsItem(
    runDistanceUnit: MutableState<DistanceUnit>,
    runDistText: MutableState<String>,
    runPaceText: MutableState<String>,
    runDurText: MutableState<String>,
) {
    // The clip comes before the background so the fill gets rounded corners. The border uses the
    // same 16dp shape, and the padding comes last so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "Run Targets",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Optional distance, duration, or target pace.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // FlowRow wraps the chips onto further lines, with 8dp gaps, when the card is too narrow
        // to hold them in one row.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RunTargetChips(runDistanceUnit, runDistText)
        }
        // The weights add up to 2, so the distance field gets 1.15/2 = 57.5% of the width left
        // after the 10dp gap, and the duration field gets 42.5%.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Decimal keyboard is only a hint, and the filter is what enforces the allowed
            // characters. For example, pasting "a1.5k" stores "1.5". The filter does not limit how
            // many points are kept.
            OutlinedTextField(
                value = runDistText.value,
                // Distance accepts digits and a decimal point only
                onValueChange = { runDistText.value = it.filter { c -> c.isDigit() || c == '.' } },
                label = { DistanceUnitLabel(runDistanceUnit) },
                trailingIcon = { DistanceUnitToggle(runDistanceUnit, runDistText, runPaceText) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1.15f),
                shape = RoundedCornerShape(12.dp),
                colors = calmDarkTextFieldColors(),
            )
            // Every non-digit is dropped, so typing "12m" stores "12".
            OutlinedTextField(
                value = runDurText.value,
                onValueChange = { runDurText.value = it.filter(Char::isDigit) },
                label = { DurationFieldLabel() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(0.85f),
                shape = RoundedCornerShape(12.dp),
                colors = calmDarkTextFieldColors(),
            )
        }
        // This field sets no keyboard type, so it opens the default keyboard. Pasting "5:30/km"
        // stores "5:30".
        OutlinedTextField(
            value = runPaceText.value,
            // Pace accepts digits and ':' separators only
            onValueChange = { runPaceText.value = it.filter { c -> c.isDigit() || c == ':' } },
            label = { PaceFieldLabel(runDistanceUnit) },
            placeholder = { PaceFieldPlaceholder(runDistanceUnit) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = calmDarkTextFieldColors(),
        )
    }
}
