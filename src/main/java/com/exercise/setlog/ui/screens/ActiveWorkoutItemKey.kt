/*
 * Turns an index into a key by passing the index and its item to key.
 */
package com.exercise.setlog.ui.screens

private class ActiveWorkoutItemKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key.invoke(index, items[index])
    }
}
