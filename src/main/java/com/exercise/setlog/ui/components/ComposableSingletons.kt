/*
 * Holds reusable Compose content bodies as object fields, so each lambda is built once and the
 * same instance is handed to every caller instead of a fresh one per composition. SetLogSheetsKt
 * defines its bodies inline: close and edit icons plus icon-and-label rows for buttons.
 * DataSyncSheetKt only keeps references in mutable fields, taken from the DataSync values when the
 * object is first accessed. No state is shared beyond these references, and no call order is
 * required.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

internal object ComposableSingletons {
    object SetLogSheetsKt {
        /**
         * The "Close" description is what accessibility services announce for this icon-only
         * content. closeIcon and routinePickerCloseIcon have the same body but are separate
         * instances.
         */
        val gymPickerCloseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Close, "Close", Modifier.size(20.dp), TextSecondary)
        }

        /**
         * The RowScope receiver lets this body go into row-shaped content slots, such as a
         * Material3 button's content.
         */
        val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text("Cancel", color = TextPrimary)
        }

        val closeIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Close, "Close", Modifier.size(20.dp), TextSecondary)
        }

        val editGymIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Edit, "Edit gym", Modifier.size(16.dp), TextSecondary)
        }

        val detectGpsButtonContent: @Composable RowScope.() -> Unit = @Composable {
            // A null description marks the icon as decorative, because the Text beside it already
            // names the action.
            Icon(Icons.Default.MyLocation, null, Modifier.size(16.dp), AccentEmerald)
            // This fixed 6.dp gap separates icon and label. addGymButtonContent and
            // newRoutineButtonContent use the same gap.
            Spacer(Modifier.width(6.dp))
            Text("Detect GPS", color = TextPrimary, fontWeight = FontWeight.SemiBold)
        }

        val addGymButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Icon(Icons.Default.Add, null, Modifier.size(16.dp), AccentEmerald)
            Spacer(Modifier.width(6.dp))
            // Unlike "Detect GPS", this label uses AccentEmerald, so it matches its icon's color.
            Text("Add Gym", color = AccentEmerald, fontWeight = FontWeight.SemiBold)
        }

        val routinePickerCloseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Close, "Close", Modifier.size(20.dp), TextSecondary)
        }

        val newRoutineButtonContent: @Composable RowScope.() -> Unit = @Composable {
            // The icon here is 18.dp, larger than the 16.dp icons in detectGpsButtonContent and
            // addGymButtonContent.
            Icon(Icons.Default.Add, null, Modifier.size(18.dp), AccentEmerald)
            Spacer(Modifier.width(6.dp))
            Text("New Routine", color = AccentEmerald, fontWeight = FontWeight.SemiBold)
        }
    }
}
