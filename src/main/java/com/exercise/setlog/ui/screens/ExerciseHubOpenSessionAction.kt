/*
 * A zero-argument callback that binds one progress point to its action by passing that point's
 * sessionId to onOpenWorkoutSession.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.domain.ExerciseProgressPoint

@Suppress("UnsafeCallOnNullableType")
internal class ExerciseHubOpenSessionAction(
    private val onOpenWorkoutSession: (String) -> Unit,
    private val pt: ExerciseProgressPoint
) : () -> Unit {
  override fun invoke() {
    onOpenWorkoutSession(pt.sessionId)
  }
}
