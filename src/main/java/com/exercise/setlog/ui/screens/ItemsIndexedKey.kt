/*
 * Turns index-only key lookups into key(i, items[i]); an index outside items throws.
 */
package com.exercise.setlog.ui.screens

/** Index-to-key adapter for [LazyListScope.itemsIndexed]. */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any =
        key(i, items[i])
}
