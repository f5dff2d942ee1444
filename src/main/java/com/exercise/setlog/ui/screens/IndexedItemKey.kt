/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.exercise.setlog.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items.get(i))
}
