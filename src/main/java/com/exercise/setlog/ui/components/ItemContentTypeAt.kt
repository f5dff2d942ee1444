/*
 * Adapts a per-chip content-type function into a lookup by list position.
 */
package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.WeeklyStripChip

private class ItemContentTypeAt(
    private val contentType: (WeeklyStripChip) -> Any?,
    private val items: List<WeeklyStripChip>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
