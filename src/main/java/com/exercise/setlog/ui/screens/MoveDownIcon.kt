/*
 * Draws the 18dp down-arrow for a routine row. It is tinted TextSecondary while a row exists below
 * and SurfaceOutline on the last row.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextSecondary

/** Move-down [IconButton] content. */
internal class MoveDownIcon(
    private val idx: Int,
    private val list: List<RoutineProgress>,
) {
    @Composable
    operator fun invoke() {
        // The tint uses the same idx < list.lastIndex test as MoveDownAction, so the arrow looks
        // dim exactly when a tap would do nothing.
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Move down",
            modifier = Modifier.size(18.dp),
            tint = if (idx < list.lastIndex) TextSecondary else SurfaceOutline,
        )
    }
}
