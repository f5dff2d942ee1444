/*
 * Stores the arguments of exerciseHubSheetContent and, when called with a Composer and an Int,
 * forwards them all unchanged. This lets that call be passed around as a (Composer, Int) -> Unit
 * value. Nothing is computed here.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseChartMetric
import com.exercise.setlog.domain.ExerciseProgressSummary
import com.exercise.setlog.domain.ProgressRange

/**
 * changed, changed1 and changed2 are fixed at construction, while p2 comes fresh with each call.
 */
@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
class ExerciseHubSheetLambda5(
    private val entity: ExerciseEntity,
    private val summary: ExerciseProgressSummary,
    private val range: ProgressRange,
    private val onRangeChange: (ProgressRange) -> Unit,
    private val label: String,
    private val onMetricChange: (ExerciseChartMetric) -> Unit,
    private val metric: ExerciseChartMetric,
    private val onSelectPoint: (Int?) -> Unit,
    private val selectedIndex: Int?,
    private val onOpenSession: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
  override fun invoke(p1: Composer, p2: Int) {
    // Arguments are positional. changed, changed1, changed2 and p2 are all Ints, so swapping them
    // still compiles but passes the wrong values.
    exerciseHubSheetContent(entity, summary, range, onRangeChange, label, onMetricChange, metric, onSelectPoint, selectedIndex, onOpenSession, onDismiss, modifier, changed, changed1, changed2, p1, p2)
  }
}
