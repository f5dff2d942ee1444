/*
 * Renders one horizontally scrolling row of filter chips for a lazy list item: a chip for each
 * ProgressRange entry, then gym chips only when the summary lists more than one gym. The caller
 * owns both selections, and each chip reports taps through onSelectRange or onSelectGym, where
 * null means no gym filter.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.exercise.setlog.domain.ExerciseProgressSummary
import com.exercise.setlog.domain.ProgressRange

// Range filter and gym filter chips in one scrollable row.
// Actions injected as lambdas.

@Composable
fun LazyItemScope.GymAndRangeChipRow(
    progress: ExerciseProgressSummary,
    selectedGym: String?,
    onSelectGym: (String?) -> Unit,
    selectedRange: ProgressRange,
    onSelectRange: (ProgressRange) -> Unit
) {
    // horizontalScroll lets the chips run past the screen width instead of being squeezed.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Range chips follow the declaration order of ProgressRange.entries, and the chip equal to
        // selectedRange is the one marked selected.
        ProgressRange.entries.forEach { range ->
            HubFilterChip(range.label, selectedRange == range) { onSelectRange(range) }
        }

        // A gym filter changes nothing with zero or one gym, so the gym chips are left out; with
        // two gyms the row adds "All Gyms" plus two chips.
        if (progress.availableGyms.size > 1) {
            // This 4dp sits on top of the row's 6dp spacing to set the gym chips apart from the
            // range chips.
            Spacer(Modifier.width(4.dp))
            // "All Gyms" shows as selected exactly when selectedGym is null.
            HubFilterChip("All Gyms", selectedGym == null) { onSelectGym(null) }
            progress.availableGyms.forEach { gymName ->
                // Tapping the selected gym again clears the filter.
                HubFilterChip(gymName, selectedGym == gymName) {
                    onSelectGym(if (selectedGym == gymName) null else gymName)
                }
            }
        }
    }
}
