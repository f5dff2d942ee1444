package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.exercise.setlog.domain.GoalModality
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyStripChip
import com.exercise.setlog.ui.theme.accentBlue
import com.exercise.setlog.ui.theme.accentCyan
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary

import java.time.LocalDate

/**
 * The mutable states belong to the caller. This item only writes them from click handlers.
 */
internal class HomeScreenChipItem(
    private val activeChipFilter: WeeklyStripChip?,
    private val selectedActivityDate: MutableState<LocalDate?>,
    private val weeklyGoalsPresetType: MutableState<WeeklyGoalType?>,
    private val showWeeklyGoalsSheet: MutableState<Boolean>,
    private val selectedChipFilterId: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null chip or an unmatched modality falls back to emerald.
        val chipAccentColor = when (activeChipFilter?.modality) {
            GoalModality.RUN -> accentBlue
            GoalModality.SWIM -> accentCyan
            else -> accentEmerald
        }
        val headerText = buildString {
            // Tracks whether the chip part was written, so the " · " before the date appears only
            // between two parts. Chip plus date gives "label · status · date", and a date alone
            // gives just the date.
            var first = true
            // Goal progress text wins when present; without it the status falls back to "count ·
            // detail".
            activeChipFilter?.let { chip ->
                val statusText = chip.goalProgress?.statusText ?: "${chip.summaryCountText} · ${chip.summaryDetailText}"
                append("${chip.label} · $statusText")
                first = false
            }
            selectedActivityDate.value?.let { date ->
                if (!first) append(" · ")
                append(date.format(HOME_FILTER_HEADER_FMT))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the header only the width left after the actions, and it ellipsizes
            // to one line so the buttons are never pushed off.
            Text(
                text = headerText,
                style = MaterialTheme.typography.titleSmall,
                color = if (activeChipFilter != null) chipAccentColor else textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                activeChipFilter?.let { chip ->
                    Text(
                        text = if (chip.isGoal) "Edit" else "Set goal",
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // When the chip already has a goal, the preset is cleared so the
                                // sheet opens on the existing goals; otherwise it is preset to
                                // this chip's goal type.
                                weeklyGoalsPresetType.value = if (chip.isGoal) null else chip.filterGoal.type
                                showWeeklyGoalsSheet.value = true
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
                Text(
                    text = "Show all",
                    style = MaterialTheme.typography.labelMedium,
                    color = chipAccentColor,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // "Show all" clears both the chip filter and the date filter in one
                            // tap.
                            selectedChipFilterId.value = null
                            selectedActivityDate.value = null
                        }
                        .padding(start = 8.dp, top = 4.dp, end = 0.dp, bottom = 4.dp)
                )
            }
        }
    }
}
