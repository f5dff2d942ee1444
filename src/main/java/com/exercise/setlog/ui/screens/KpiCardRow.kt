/*
 * Lays out three KPI cards side by side: best set, a secondary metric, and session count. Only the
 * first card's title depends on the exercise type; every value and subtitle comes from the
 * summary.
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

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.domain.ExerciseProgressSummary

// Primary KPI cards row.

@Composable
fun LazyItemScope.KpiCardRow(
    entity: ExerciseEntity,
    summary: ExerciseProgressSummary
) {
    // Top alignment keeps the card tops level when their contents differ in height.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // For ASSISTED exercises the title reads "Min Assist", but the value and subtitle still
        // come from bestSetLabel and bestSetSubtitle.
        HubKpiCard(
            title = if (entity.type == ExerciseType.ASSISTED) "Min Assist" else "Best Set",
            value = summary.bestSetLabel,
            subtitle = summary.bestSetSubtitle,
            modifier = Modifier.weight(1f)
        )
        // The summary supplies the title as well as the value, so the metric shown here is chosen
        // there.
        HubKpiCard(
            title = summary.secondaryKpiTitle,
            value = summary.secondaryKpiValue,
            subtitle = summary.secondaryKpiSubtitle,
            modifier = Modifier.weight(1f)
        )
        // Weights of 1, 1 and 0.78 give this card 0.78/2.78, about 28% of the width, and each
        // other card about 36%, before spacing.
        HubKpiCard(
            title = "Sessions",
            value = summary.totalSessions.toString(),
            subtitle = "${summary.totalSets} sets",
            modifier = Modifier.weight(0.78f)
        )
    }
}
