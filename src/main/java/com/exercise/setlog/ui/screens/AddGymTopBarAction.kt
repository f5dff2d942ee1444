/*
 * Renders an "Add" text button for a top bar's action row; a tap only sets the shared
 * showAddDialog state to true and never resets it.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.exercise.setlog.ui.theme.AccentEmerald

class AddGymTopBarAction(private val showAddDialog: MutableState<Boolean>) {
    @Composable()
    operator fun RowScope.invoke() {
        TextButton(
            onClick = { showAddDialog.value = true },
            content = { Text("Add", color = AccentEmerald) },
        )
    }
}
