/*
 * Maps any item to null, so every item shares one content type.
 */
package com.exercise.setlog.ui.screens

class DefaultContentType<T> : (T) -> Any? {
    override fun invoke(item: T): Any? = null
}
