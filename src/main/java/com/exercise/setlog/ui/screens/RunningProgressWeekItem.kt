/*
 * Draws a rounded weekly-mileage card inside a lazy list item, built from a RunningProgressSummary
 * and a selected-week index held in MutableState that the caller owns. The header reads that index
 * to pick which week's details to show. The body shows either an empty-state message or a
 * ScrubbableBarChart. Scrubbing the chart writes the new index back into the same state, so the
 * header recomposes to match the bar under the finger.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.RunningProgressSummary
import com.exercise.setlog.ui.components.ScrubbableBarChart
import com.exercise.setlog.ui.theme.accentBlue
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import java.time.format.DateTimeFormatter
import java.util.Locale

// ────────────────────────────────────────────────────────────
// Weekly mileage card (scrubbable bars)
// ────────────────────────────────────────────────────────────
internal class RunningProgressWeekItem(
    private val summary: RunningProgressSummary,
    private val selectedWeekIdx: MutableState<Int?>,
    private val weekFmt: DateTimeFormatter
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceDark)
                .border(1.dp, surfaceOutline, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Falls back to the latest week when nothing or an out-of-range week is selected
            val sel = selectedWeekIdx.value
            // Example: with four weeks and sel = 6, getOrNull returns null and the last week
            // (index 3) is shown. An empty list yields null, so the header detail text is left
            // out.
            val detail = if (sel != null) summary.weeklyMileage.getOrNull(sel)
                ?: summary.weeklyMileage.lastOrNull() else summary.weeklyMileage.lastOrNull()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Weekly Mileage",
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                if (detail != null) {
                    // Locale.US keeps a period as the decimal mark on every device, so 12.345
                    // miles shows as "12.3 mi". Tabular figures ("tnum") keep digit widths equal,
                    // so the label does not shift while scrubbing.
                    Text(
                        "Wk of ${detail.weekStart.format(weekFmt)} · ${"%.1f mi".format(Locale.US, detail.miles)} (${detail.runCount})",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
            // If totalRuns is 0 but the list is not empty, this message replaces the chart, yet
            // the header above can still show a zero-mile week.
            if (summary.weeklyMileage.isEmpty() || summary.totalRuns == 0) {
                Text(
                    "No runs logged in this window yet.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 18.dp)
                )
            } else {
                // Bar positions match weeklyMileage indices one to one, so the index from onScrub
                // can be looked up directly with getOrNull above.
                val values = summary.weeklyMileage.map { it.miles }
                ScrubbableBarChart(
                    values = values,
                    selectedIndex = selectedWeekIdx.value,
                    onScrub = { selectedWeekIdx.value = it },
                    color = accentBlue
                )
            }
        }
    }
}
