package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel

private class HomeScreenItemsItemContent(
    private val items: List<HomeFeedRowUiModel>,
    private val onOpenWorkoutDetail: (HomeRecentWorkoutUi) -> Unit,
    private val onOpenRunDetail: (HomeRunSessionUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val model = items[index]
        HomeHistoryRow(
            model = model,
            showTopDivider = index > 0,
            onOpenWorkoutDetail = onOpenWorkoutDetail,
            onOpenRunDetail = onOpenRunDetail,
        )
    }
}
