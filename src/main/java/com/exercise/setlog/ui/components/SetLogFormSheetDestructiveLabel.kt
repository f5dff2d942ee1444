/*
 * Renders the given destructive-action text in the coral danger color at semibold weight; as a
 * RowScope extension, it can only be invoked from a Row-scoped content slot.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.exercise.setlog.ui.theme.DangerCoral

internal class SetLogFormSheetDestructiveLabel(private val destructiveLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(destructiveLabel, color = DangerCoral, fontWeight = FontWeight.SemiBold)
    }
}
