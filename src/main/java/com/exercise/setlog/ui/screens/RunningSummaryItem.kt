/*
 * Shows a single row of three KPI tiles summarizing running progress for a range. The tiles show
 * total distance with run count and range label, a caller-supplied average pace with heart rate,
 * and total elevation climbed.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.domain.RunningProgressSummary
import java.util.Locale

internal class RunningSummaryItem(
    private val summary: RunningProgressSummary,
    private val range: ProgressRange,
    private val avgPaceStr: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ProgressKpiTile(
                label = "Distance",
                value = String.format(Locale.US, "%.1f mi", summary.totalMiles),
                subtext = "${summary.totalRuns} runs · ${range.label}",
                modifier = Modifier.weight(1f),
            )
            ProgressKpiTile(
                label = "Avg Pace",
                value = avgPaceStr,
                subtext = summary.avgHeartRateBpm?.let { "avg HR $it" } ?: "all runs",
                modifier = Modifier.weight(1f),
            )
            // Up to 10 ft of climbing shows a dash instead of a number.
            ProgressKpiTile(
                label = "Elevation",
                value = if (summary.totalElevationFeet > 10) {
                    // The grouping flag adds thousands separators and toInt truncates, so 1234.7
                    // feet shows as "1,234 ft".
                    String.format(Locale.US, "%,d ft", summary.totalElevationFeet.toInt())
                } else {
                    "—"
                },
                subtext = "climbed",
                modifier = Modifier.weight(0.9f),
            )
        }
    }
}
