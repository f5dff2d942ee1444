package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.WeeklyStripChip
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import java.time.LocalDate
import java.util.Locale

/**
 * Empty-state content for the feed. The first headline rule that matches wins, and the hint line
 * shows only when no filter is set.
 */
private class HomeScreenItemContent(
    private val chip: WeeklyStripChip?,
    private val selectedActivityDate: MutableState<LocalDate?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A selected date outranks the chip. With both set, the date message is shown.
            val emptyMessage = when {
                selectedActivityDate.value != null -> "No workouts on this day"
                // Locale.US keeps the lowercasing the same on every device locale, including ones
                // with special casing rules such as Turkish.
                chip != null -> "No matching ${chip.label.lowercase(Locale.US)} workouts yet"
                else -> "No workouts logged yet"
            }
            Text(
                emptyMessage,
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // This is exactly the case where the "else" branch above was taken.
            if (selectedActivityDate.value == null && chip == null) {
                Text(
                    "Start a workout below or open Exercises & Form Guides to plan your session.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
