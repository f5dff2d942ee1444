/*
 * Shows lifting progress as one full-width row of three equally sized KPI tiles: the workout count
 * labelled with the chosen range, sets per week with the set total, and average workout duration.
 * The class holds the summary and the range state, and invoking it inside a lazy list item emits
 * the row.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.LiftingProgressSummary
import com.exercise.setlog.domain.ProgressRange

internal class LiftingSummaryItem(
    private val liftingSummary: LiftingProgressSummary,
    private val selectedRange: MutableState<ProgressRange>
)
{
    // Row of lifting KPI tiles shown as one lazy list item
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Tiles sit 8 dp apart, and each weight(1f) takes an equal share of the width that
        // remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Reading selectedRange.value during composition makes this row recompose whenever the
            // chosen range changes.
            ProgressKpiTile(
                label = "Workouts",
                value = liftingSummary.totalWorkouts.toString(),
                detail = selectedRange.value.label,
                modifier = Modifier.weight(1f)
            )
            ProgressKpiTile(
                label = "Sets / wk",
                value = liftingSummary.setsPerWeek.toString(),
                detail = "${liftingSummary.totalSets} total",
                modifier = Modifier.weight(1f)
            )
            // A zero or negative average shows a dash instead of a time: 0 gives "—" while 45
            // gives "45m".
            ProgressKpiTile(
                label = "Avg Time",
                value = if (liftingSummary.avgDurationMinutes > 0) "${liftingSummary.avgDurationMinutes}m" else "—",
                detail = "per workout",
                modifier = Modifier.weight(1f)
            )
        }
    }
}
