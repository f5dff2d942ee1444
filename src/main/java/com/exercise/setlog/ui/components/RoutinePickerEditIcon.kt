/*
 * Draws a 16 dp edit pencil in the secondary text color for one routine, called like a composable
 * function through the invoke operator.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.ui.theme.TextSecondary

internal class RoutinePickerEditIcon(private val routine: RoutineEntity) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit ${routine.name}",
            modifier = Modifier.size(16.dp),
            tint = TextSecondary,
        )
    }
}
