/*
 * Renders one lazy-list entry that shows the personal-best records of a running progress summary
 * as a grid of tappable cards, two per row, under a heading naming the selected range. The range,
 * summary and click callback are fixed at construction. The invoke operator reads
 * summary.personalBests on each composition. Each card passes its record's runId to
 * onOpenRunDetail when tapped.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.domain.RunningProgressSummary
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary

/** Personal bests grid (chunked 2 per row). */
internal class PersonalBestsItem(
  private val range: ProgressRange,
  private val summary: RunningProgressSummary,
  private val onOpenRunDetail: (String) -> Unit,
) {
  /**
   * Declared as an operator extension on LazyItemScope, so it can only be called where a
   * LazyItemScope receiver is available, such as inside a lazy list item block.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Personal Bests (${range.label})",
        color = textPrimary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
      )
      // chunked(2) pairs the records in order: five records give rows of 2, 2 and 1, and an empty
      // list shows only the heading.
      summary.personalBests.chunked(2).forEach { rowItems ->
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Each card gets weight 1f, so a full row splits its width equally after the 8dp gap;
          // clip comes before background and clickable so the fill and ripple follow the rounded
          // corners, and padding comes after clickable so the whole card is tappable.
          rowItems.forEach { record ->
            Column(
              modifier =
                Modifier
                  .weight(1f)
                  .clip(RoundedCornerShape(14.dp))
                  .background(surfaceDark)
                  .border(1.dp, surfaceOutline, RoundedCornerShape(14.dp))
                  .clickable { onOpenRunDetail(record.runId) }
                  .padding(horizontal = 12.dp, vertical = 11.dp),
              verticalArrangement = Arrangement.spacedBy(2.dp),
              horizontalAlignment = Alignment.Start,
            ) {
              Text(
                text = record.label,
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall,
              )
              // The "tnum" feature asks for tabular figures, so digits have equal widths and
              // values line up across cards.
              Text(
                text = record.primaryValue,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                style =
                  MaterialTheme.typography.titleMedium.copy(
                    fontFeatureSettings = "tnum",
                  ),
              )
              // An explicit fontSize on Text takes precedence over the size in the labelSmall
              // style.
              Text(
                text = record.subtitle,
                color = textSecondary,
                fontSize = 10.sp,
                style = MaterialTheme.typography.labelSmall,
              )
            }
          }
          // Keep a lone card at half width
          if (rowItems.size == 1) {
            // Without this equally weighted spacer, the single weighted card would stretch across
            // the whole row, as on the last row of three records.
            Spacer(Modifier.weight(1f))
          }
        }
      }
    }
  }
}
