/*
 * Adapts a per-item content-type function to index lookup into items; an index outside items
 * throws.
 */
package com.exercise.setlog.ui.screens

class ItemContentTypeAt<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
