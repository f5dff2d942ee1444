/*
 * Shows the routine editor's heading in the primary text colour with the titleLarge style.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.ui.theme.TextPrimary

internal class RoutineTitle(private val existing: RoutineWithItems?) {
    @Composable public fun invoke() {
        // A null existing routine means a new one is being created, so the title reads New
        // Routine. Otherwise it reads Edit Routine.
        val it = if (existing == null) "New Routine" else "Edit Routine"
        Text(it, color = TextPrimary, style = MaterialTheme.typography.titleLarge)
    }
}
