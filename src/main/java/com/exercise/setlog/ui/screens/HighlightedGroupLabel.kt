/*
 * Renders a bold prompt whose text follows the shared highlighted muscle-group state and asks for
 * a choice until one is set.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.exercise.setlog.domain.MuscleGroup

internal class HighlightedGroupLabel(private val highlighted: MutableState<MuscleGroup?>) {
    @Composable public fun invoke(scope: RowScope) {
        // Reading the state here makes the label recompose on each highlight change, and null
        // means nothing is chosen yet.
        val current = highlighted.value
        val string = if (current == null) "Select a muscle group" else "Add \u201cAny " + current.commonName + "\u201d"
        Text(string, fontWeight = FontWeight.Bold)
    }
}
