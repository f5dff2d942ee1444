package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextSecondary

/** Move-up [IconButton] content. */
internal class MoveUpIcon(private val idx: Int) {
    @Composable
    operator fun invoke() {
        // The dim SurfaceOutline tint at index 0 matches MoveUpAction's guard, so the first row
        // looks inactive.
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = "Move up",
            modifier = Modifier.size(18.dp),
            tint = if (idx > 0) TextSecondary else SurfaceOutline,
        )
    }
}
