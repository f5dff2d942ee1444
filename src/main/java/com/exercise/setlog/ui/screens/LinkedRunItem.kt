/*
 * Renders a tappable card for a linked run record, showing a run icon, the run's title, a one-line
 * metric summary and a trailing arrow. Tapping anywhere on the card passes the run's id to the
 * supplied callback, so the caller decides where it leads. Both inputs are fixed at construction,
 * and the card holds no state of its own.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

import java.util.Locale

/**
 * Pairs the run being shown with the callback that receives its id when the card is clicked.
 */
class LinkedRunItem(
    private val onOpenRunDetail: (String) -> Unit,
    private val linkedRun: RunRecordEntity,
) {
    /**
     * Takes the enclosing lazy item scope so it can be used directly as list item content.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Clip, background and border share one 16dp rounded shape so the corners line up.
        // Clickable comes after clip, so the ripple stays rounded, and before padding, so the
        // padded area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceDark)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
                .clickable { onOpenRunDetail(linkedRun.id) }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f gives this group only the width the arrow leaves free, so a long title
            // ellipsizes instead of pushing the arrow off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The icon is decorative, and the trailing arrow carries the accessibility label.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.DirectionsRun,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = AccentBlue,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A blank or whitespace-only title falls back to a fixed label.
                    Text(
                        text = linkedRun.title.ifBlank { "Treadmill Run Readout" },
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A metric is kept only if present and meaningful: distance above 0.01 miles,
                    // positive moving time, and non-null incline or heart rate. Locale.US keeps a
                    // dot as the decimal separator. For 3.1 miles with zero moving time, null
                    // incline and 142 bpm, the summary is "3.10 mi · 142 bpm".
                    val summary = listOfNotNull(
                        linkedRun.distanceMiles.takeIf { it > 0.01 }?.let { "%.2f mi".format(Locale.US, it) },
                        linkedRun.movingDurationSeconds.takeIf { it > 0 }?.let { RunMetricsEngine.formatDuration(it) },
                        linkedRun.avgInclinePercent?.let { AutoPopulateEngine.fmtNum(it.toDouble()) + "% inc" },
                        linkedRun.avgHeartRateBpm?.let { "$it bpm" },
                    ).joinToString(" · ")
                    // When every metric is dropped, the joined string is empty and the second line
                    // is left out.
                    if (summary.isNotBlank()) {
                        Text(
                            text = summary,
                            style = MaterialTheme.typography.labelMedium,
                            color = TextSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Open run details",
                modifier = Modifier.size(18.dp),
                tint = TextSecondary,
            )
        }
    }
}
