package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.ui.theme.cardElevated
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

// Formats a past timestamp as a short relative label such as "Today" or "3w ago".
private fun formatRelativeUsageDate(timestampMs: Long): String {
    // A zero or negative timestamp gives an empty label rather than a date near the epoch.
    if (timestampMs <= 0L) return ""

    val zone = ZoneId.systemDefault()
    val usedDate = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // Counts calendar days in the device zone, not 24-hour spans, so 23:59 yesterday to 00:01
    // today is one day. Future timestamps are clamped to zero and read as "Today".
    val days = ChronoUnit.DAYS.between(usedDate, today).coerceAtLeast(0)

    return when {
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        days < 14L -> "${days}d ago"
        // Integer division rounds down: 20 days gives "2w ago" and 59 days gives "8w ago". From 60
        // days on, a month counts as 30 days, so 75 days gives "2mo ago".
        days < 60L -> "${days / 7}w ago"
        else -> "${days / 30}mo ago"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseHistorySheet(
    exercise: ExerciseEntity,
    items: List<ExerciseHistoryItem>,
    onDismiss: () -> Unit
) {
    // Skipping the partial state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The fixed US locale keeps English month abbreviations whatever the device language.
    val dateFmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = surfaceDark
    ) {
        // Capping the height at 75% gives the LazyColumn below a bounded height to scroll within.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "${exercise.name} History",
                style = MaterialTheme.typography.titleLarge,
                color = textPrimary
            )

            if (items.isEmpty()) {
                Text(
                    text = "No previous sessions logged for this exercise yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys must be unique across the list, since LazyColumn rejects a key that is
                    // used twice. Each row is keyed by its session-exercise id, not its session
                    // id.
                    items(
                        items,
                        key = { it.sessionExercise.id }
                    ) { item ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(cardElevated)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Falls back to the plan name when the job name is blank.
                                        // If both are blank, this text is empty.
                                        Text(
                                            text = item.session.jobName.ifBlank { item.session.planName },
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = textPrimary,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // Shown only when the experience is present and not blank.
                                        item.session.jobExperience?.takeIf { it.isNotBlank() }?.let { experience ->
                                            Text(
                                                text = experience,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = textSecondary,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                    // A blank plan name is labeled as an ad-hoc session. In that
                                    // case the title line above may also show nothing.
                                    Text(
                                        text = if (item.session.planName.isBlank()) "Ad-hoc session"
                                        else item.session.planName,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = textSecondary
                                    )
                                }
                                // session.date is read as a count of epoch days, not milliseconds,
                                // so it is formatted with no time-zone conversion.
                                Text(
                                    text = java.time.LocalDate.ofEpochDay(item.session.date)
                                        .format(dateFmt),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = textSecondary
                                )
                            }

                            // The notes row is left out entirely when the notes are blank.
                            item.notesText.takeIf { it.isNotBlank() }?.let { notes ->
                                Row(
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // The icon is decorative because the notes text beside it
                                    // carries the content.
                                    Icon(
                                        Icons.Default.Notes,
                                        contentDescription = null,
                                        tint = textSecondary,
                                        modifier = Modifier.size(14.dp)
                                    )
                                    Text(
                                        text = notes,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = textPrimary
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // This adds to the column's 12dp spacing, leaving 24dp below the last element.
            Spacer(Modifier.height(12.dp))
        }
    }
}
