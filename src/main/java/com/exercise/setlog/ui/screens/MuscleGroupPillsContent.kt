/*
 * Draws one selectable pill for each muscle group inside a flow row, and all pills share a single
 * highlighted state.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.exercise.setlog.domain.MuscleGroup

internal class MuscleGroupPillsContent(private val highlighted: MutableState<MuscleGroup?>) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable public fun invoke(scope: FlowRowScope) {
        for (g in MuscleGroup.entries) {
            // Only the pill equal to the current value shows as selected. Tapping stores that
            // group, and tapping it again keeps it selected.
            CalmSelectablePill(g.commonName, highlighted.value == g, {
                highlighted.value = g
            })
        }
    }
}
