/*
 * Holds the text labels and the close icon used by the set log sheets as read-only fields of one
 * singleton object, so every call site that reads a field gets the same lambda instance. Fields
 * typed `() -> Unit` fit plain composable slots, while those with a `RowScope` receiver fit
 * row-based content slots such as a Material3 button's content. Labels for Edit, Undo, Save and
 * the accent OK use AccentEmerald in bold, and Continue uses DangerCoral in bold. No state is
 * shared, so the order of use does not matter.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.TextSecondary

// Stateless composable lambdas shared by the set log sheets.
object ComposableSingletonsSetLogSheetsKt {
  internal val okLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "OK",
    )
  }

  /**
   * The `RowScope` receiver means this can only be passed where row-scoped content is expected;
   * the plain `() -> Unit` labels cannot take its place.
   */
  internal val continueButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Continue",
      color = DangerCoral,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val cancelLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "Cancel",
    )
  }

  internal val accentOkLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "OK",
      color = AccentEmerald,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Draws the same text as `cancelLabel`, but its `RowScope` receiver makes the two
   * non-interchangeable as arguments.
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Cancel",
    )
  }

  internal val editButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Edit",
      color = AccentEmerald,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val undoButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Undo",
      color = AccentEmerald,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * At 16.dp with a muted tint the glyph stays secondary, and "Dismiss" is what screen readers
   * announce.
   */
  internal val dismissIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss",
      modifier = Modifier.size(size = 16.dp),
      tint = TextSecondary,
    )
  }

  internal val saveLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "Save",
      color = AccentEmerald,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Matches `lambda_5` in type and output, so either fits the same slot.
   */
  internal val lambda_10: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Cancel",
    )
  }
}
