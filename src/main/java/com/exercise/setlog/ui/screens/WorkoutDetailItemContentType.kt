/*
 * Looks up each item's content type by index, applying contentType to items[index].
 */
package com.exercise.setlog.ui.screens

class WorkoutDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
