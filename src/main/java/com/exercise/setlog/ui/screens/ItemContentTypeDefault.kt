/*
 * Supplies a content-type lambda that returns null for every item.
 */
package com.exercise.setlog.ui.screens

object ItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
