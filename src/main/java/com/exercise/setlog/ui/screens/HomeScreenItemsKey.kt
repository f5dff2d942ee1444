package com.exercise.setlog.ui.screens

import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel

private class HomeScreenItemsKey(
    private val key: (index: Int, item: HomeFeedRowUiModel) -> Any,
    private val items: List<HomeFeedRowUiModel>,
) : (index: Int) -> Any {
    /**
     * The index must be valid for items. The key is built from both the index and the row at it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
