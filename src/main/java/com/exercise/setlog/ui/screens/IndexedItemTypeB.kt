package com.exercise.setlog.ui.screens

/**
 * An index outside items throws here instead of returning null.
 */
private class IndexedItemTypeB(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Every item shares the null content type; the lookup only checks the index.
        items.get(i)
        return null
    }
}
