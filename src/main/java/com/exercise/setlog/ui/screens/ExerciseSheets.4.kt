package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.domain.FormGuideCatalog
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary

@Composable
private fun ExerciseSearchRow(
    result: ExerciseSearchResult,
    stat: ExerciseUsageStat?,
    showCheck: Boolean,
    showChevron: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val exercise = result.exercise
    // Keyed on the name alone, so the lookup reruns only when the exercise name changes; the
    // second value of the pair is ignored.
    val (primaryMuscles, _) = remember(exercise.name) { FormGuideCatalog.getMusclesForExercise(exercise.name) }
    val subtitle = remember(primaryMuscles, exercise.type) {
        val primaryNames = primaryMuscles.joinToString(", ") { it.commonName }
        // No primary muscles joins to an empty string, so the exercise type label is shown
        // instead.
        primaryNames.ifBlank { exercise.type.label }
    }
    val lastUsedAt = stat?.lastUsedAt
    val lastUsedAtLocation = stat?.lastUsedAtLocation
    val usedAtCurrentGym = result.usedAtCurrentGym
    // Prefer the last use at the current gym when there is one.
    val relative = remember(lastUsedAt, lastUsedAtLocation, usedAtCurrentGym) {
        formatRelativeUsageDate(
            when {
                // The gym-specific time is used only when it is positive; null or 0 falls back to
                // the overall last use, and no stat at all passes 0L.
                usedAtCurrentGym && (lastUsedAtLocation ?: 0L) > 0L -> lastUsedAtLocation ?: 0L
                else -> stat?.lastUsedAt ?: 0L
            },
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight gives the name column whatever width the trailing column leaves, so long
        // names ellipsize instead of pushing it off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = exercise.name,
                style = MaterialTheme.typography.bodyLarge,
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelMedium,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Branch order sets priority: the check beats the usage stats, stats need at least one
        // recorded use, and the chevron appears only when neither applies.
        if (showCheck) {
            // Completed today. Right-aligned the same way as the usage stats column below.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Decorative, since the "Today" label next to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = accentEmerald,
                        modifier = Modifier.size(13.dp),
                    )
                    Text(
                        text = "Today",
                        style = MaterialTheme.typography.labelMedium,
                        color = accentEmerald,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                val completedSummary = stat?.lastSummary
                // Here stat may be null, since this branch does not require a stat, so the summary
                // check has to be null-safe.
                if (!completedSummary.isNullOrBlank()) {
                    Text(
                        text = completedSummary,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFeatureSettings = "tnum",
                        ),
                        color = textSecondary,
                    )
                }
            }
        } else if (stat != null && stat.totalCount > 0) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Top line: the most recent summary, in semi-bold with tabular
                // digits so numbers line up cleanly.
                val summary = stat.lastSummary
                if (summary.isNotBlank()) {
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontFeatureSettings = "tnum",
                        ),
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Bottom line: relative date (or use count) with a small emerald
                // dot when the exercise was used at the current gym.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    if (result.usedAtCurrentGym) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(accentEmerald),
                        )
                    }
                    // When the formatted date comes back blank, the use count shows instead, e.g.
                    // 4 uses gives "4×".
                    val label = if (relative.isNotBlank()) relative else "${stat.totalCount}×"
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (result.usedAtCurrentGym) accentEmerald.copy(alpha = 0.85f) else textSecondary,
                    )
                }
            }
        } else if (showChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = textSecondary.copy(alpha = 0.5f),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
