/*
 * Adapts a per-item key function to index lookup into items.
 */
package com.exercise.setlog.ui.screens

class ItemKeyAt<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
