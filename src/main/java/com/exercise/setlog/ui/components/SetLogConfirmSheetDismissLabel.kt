/*
 * Renders the given dismiss text in the primary text color; as a RowScope extension, it can only
 * be invoked from a Row-scoped slot.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.exercise.setlog.ui.theme.TextPrimary

internal class SetLogConfirmSheetDismissLabel(private val dismissLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(dismissLabel, color = TextPrimary)
    }
}
