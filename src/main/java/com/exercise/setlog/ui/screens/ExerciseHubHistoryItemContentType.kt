/*
 * Adapts a content-type function that takes an item into one that takes a list index.
 */
package com.exercise.setlog.ui.screens

@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
class ExerciseHubHistoryItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
