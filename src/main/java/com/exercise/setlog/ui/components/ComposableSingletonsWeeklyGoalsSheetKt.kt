/*
 * Supplies the weekly goals sheet's close icon, remove-goal icon and add-goal button content as
 * read-only fields of one singleton, so each read returns the same lambda. The two icons take
 * plain slots, while the add-goal content has a `RowScope` receiver and is meant for a button's
 * row content. Sizes run 20.dp for close and 17.dp for both goal actions, and no state is kept
 * between uses.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.TextSecondary

// Stateless composable lambdas shared by the weekly goals sheet.
object ComposableSingletonsWeeklyGoalsSheetKt {
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Close",
      modifier = Modifier.size(size = 20.dp),
      tint = TextSecondary,
    )
  }

  internal val removeGoalIcon: @Composable () -> Unit = @Composable {
    // copy returns a new Color at 80% alpha; the shared DangerCoral value itself is left
    // unchanged.
    Icon(
      imageVector = Icons.Default.DeleteOutline,
      contentDescription = "Remove goal",
      modifier = Modifier.size(size = 17.dp),
      tint = DangerCoral.copy(alpha = 0.8f),
    )
  }

  /**
   * `contentDescription` is null because the "Add Goal" text beside it already labels the button,
   * so accessibility services do not read the action twice.
   */
  internal val addGoalButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null,
      modifier = Modifier.size(size = 17.dp),
    )
    // Inside the row the children are laid out left to right in call order, so this 6.dp gap sits
    // between the icon and the label.
    Spacer(modifier = Modifier.width(width = 6.dp))
    // With no color given, the text takes the content color supplied by the enclosing button, as
    // the icon does.
    Text(
      text = "Add Goal",
      fontWeight = FontWeight.Bold,
    )
  }
}
