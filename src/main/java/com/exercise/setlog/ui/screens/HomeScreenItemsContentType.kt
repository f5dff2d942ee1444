package com.exercise.setlog.ui.screens

import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel

private class HomeScreenItemsContentType(
    private val items: List<HomeFeedRowUiModel>,
) : (index: Int) -> Any? {
    /**
     * Rows that share a content type can reuse each other's composition in the lazy list.
     */
    override fun invoke(index: Int): Any? = items[index].contentType
}
