/*
 * Adds a header item to a lazy list that reads "Up Next · " followed by the routine title, in the
 * secondary text color.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.TextSecondary

internal fun LazyListScope.upNextTitle(routineTitle: String) {
    item {
        // Bottom padding is 4.dp instead of 16.dp, so the title sits close to the next item.
        Text(
            "Up Next · $routineTitle",
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
    }
}
