package com.exercise.setlog.ui.screens

/**
 * Content type factory for an indexed items block; every item gets the null
 * content type.
 */
class RoutineItemsContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Reading items[index] throws for an out-of-range index; the result itself is discarded.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
