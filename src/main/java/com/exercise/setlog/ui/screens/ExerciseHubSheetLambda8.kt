/*
 * Stores the arguments of exerciseHubTabContent and forwards them, followed by the Composer and
 * Int it is called with. This lets the tab content be passed around as a (Composer, Int) -> Unit
 * value.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.PromptWorkoutContext

@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
class ExerciseHubSheetLambda8(
    private val entity: ExerciseEntity,
    private val items: List<PlannedExercise>,
    private val sessions: List<PromptPastSession>,
    private val tab: ExerciseHubTab,
    private val context: PromptWorkoutContext?,
    private val flag: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelectTab: (ExerciseHubTab) -> Unit,
    private val onAction: (String) -> Unit,
    private val onPrompt: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
  override fun invoke(p1: Composer, p2: Int) {
    // Order matters: onAction, onPrompt and onRemove are all (String) -> Unit, and the four Ints
    // share one type too, so swapped arguments still compile.
    exerciseHubTabContent(entity, items, sessions, tab, context, flag, onDismiss, onSelectTab, onAction, onPrompt, onRemove, changed, changed1, changed2, p1, p2)
  }
}
