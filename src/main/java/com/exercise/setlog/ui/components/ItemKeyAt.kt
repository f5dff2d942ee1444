/*
 * Turns a per-chip key function into a key lookup by list position.
 */
package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.WeeklyStripChip

private class ItemKeyAt(
    private val key: (WeeklyStripChip) -> Any,
    private val items: List<WeeklyStripChip>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
