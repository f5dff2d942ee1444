package com.exercise.setlog.ui.screens

/**
 * Key factory for an indexed items block: passes the index and the item at
 * that index to [key].
 */
class RoutineItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
