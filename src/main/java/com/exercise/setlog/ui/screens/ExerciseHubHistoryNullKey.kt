/*
 * One shared function that ignores its argument and always returns null.
 */
package com.exercise.setlog.ui.screens

@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
object ExerciseHubHistoryNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
