package com.exercise.setlog.ui.screens

/** Content type adapter for [LazyListScope.itemsIndexed]; always null. */
class ItemsIndexedType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // Indexing throws for an index outside the list before null is returned.
        items[i]
        return null
    }
}
