package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

// タイトルと「Data & Sync」リンクのヘッダー行。リンクを押すとシートを開く
internal fun dataSyncHeaderItem(
    showDataSyncSheet: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SpaceBetween pushes the title to the start and the link to the end. Alpha 0.85 dims
        // TextPrimary slightly.
        Text(
            text = "Set Log",
            style = MaterialTheme.typography.titleMedium,
            color = TextPrimary.copy(alpha = 0.85f),
            fontWeight = FontWeight.SemiBold,
        )
        // clip comes before clickable so the ripple keeps the rounded corners, and padding comes
        // after so the touch target includes it. End padding is 0 so the link's text stays flush
        // with the row's 16 dp edge.
        Text(
            text = "Data & Sync",
            style = MaterialTheme.typography.labelMedium,
            color = TextSecondary,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { showDataSyncSheet.value = true }
                .padding(start = 8.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
        )
    }
}
