package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.ExerciseFormGuide
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary

private class FormGuidePitfallsItem(
    private val guide: ExerciseFormGuide,
    private val focusedPitfallIndex: MutableState<Int?>,
    private val onOpenAnotherGuide: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // This Column has no padding so the dividers can set their own inset. The header text pads
        // itself for the same reason.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceDark)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp)),
        ) {
            Text(
                text = "Common Pitfalls",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A divider goes before every row, including the first one, which separates it from
            // the header. No divider follows the last row. With no pitfalls, only the header is
            // shown.
            guide.pitfalls.forEachIndexed { index, pitfall ->
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    thickness = 0.5.dp,
                    color = SurfaceOutline.copy(alpha = 0.45f),
                )
                // A single nullable index drives expansion, so at most one row is open at a time.
                // Opening a row closes the previous one, and anything else reading this state sees
                // the change.
                val isExpanded = focusedPitfallIndex.value == index
                PitfallRow(
                    pitfall = pitfall,
                    isExpanded = isExpanded,
                    onToggle = {
                        // Focus this pitfall, or clear the focus if it is already focused.
                        focusedPitfallIndex.value = if (isExpanded) null else index
                    },
                    onOpenAnotherGuide = onOpenAnotherGuide,
                )
            }
        }
    }
}
