package com.exercise.setlog.ui.components

/** Default content type for lazy list items: none. */
private object NoContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
