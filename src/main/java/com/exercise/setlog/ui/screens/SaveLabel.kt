package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextSecondary

internal class SaveLabel(private val name: MutableState<String>) {
    @Composable public fun invoke(scope: RowScope) {
        // The colour follows the Save button's enabled rule. A whitespace-only name counts as
        // blank and uses TextSecondary.
        Text("Save", color = if (!name.value.isBlank()) AccentEmerald else TextSecondary, fontWeight = FontWeight.SemiBold)
    }
}
