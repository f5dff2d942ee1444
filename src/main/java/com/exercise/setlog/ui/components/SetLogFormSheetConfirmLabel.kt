/*
 * Renders the form sheet's confirm text in bold, as a RowScope extension that can only be invoked
 * from a Row-scoped content slot.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class SetLogFormSheetConfirmLabel(private val confirmLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(confirmLabel, fontWeight = FontWeight.Bold)
    }
}
