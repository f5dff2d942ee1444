package com.exercise.setlog.ui.screens

private class ActiveWorkoutItemContentType(
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index fails here
        items[index]
        // Every index reports the same null content type, so all items share one type.
        return null
    }
}
