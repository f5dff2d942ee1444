/*
 * Adapts a key function that takes an item into one that takes a list index.
 */
package com.exercise.setlog.ui.screens

@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
class ExerciseHubHistoryItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
