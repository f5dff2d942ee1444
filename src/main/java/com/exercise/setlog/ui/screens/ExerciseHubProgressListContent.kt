/*
 * Holds everything the progress list needs and, when handed a LazyListScope, passes it all with
 * that scope to exerciseHubLazyListContent, which fills the list. It adds no logic of its own.
 * Every field is fixed at construction, so a change to the summary, range, metric, selection or
 * gym needs a new instance.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseChartMetric
import com.exercise.setlog.domain.ExerciseProgressPoint
import com.exercise.setlog.domain.ExerciseProgressSummary
import com.exercise.setlog.domain.ProgressRange
import java.time.format.DateTimeFormatter

/**
 * point, selectedIndex and selectedGym may be null and pass through as they are; onSelectPoint and
 * onSelectGym also accept null.
 */
@Suppress("FunctionName", "UnusedPrivateMember", "UnusedReceiverParameter", "UnsafeCallOnNullableType")
class ExerciseHubProgressListContent(
    private val summary: ExerciseProgressSummary,
    private val label: String,
    private val onRangeChange: (ProgressRange) -> Unit,
    private val range: ProgressRange,
    private val onMetricChange: (ExerciseChartMetric) -> Unit,
    private val entity: ExerciseEntity,
    private val point: ExerciseProgressPoint?,
    private val points: List<ExerciseProgressPoint>,
    private val selectedIndex: Int?,
    private val onSelectPoint: (Int?) -> Unit,
    private val metric: ExerciseChartMetric,
    private val formatter: DateTimeFormatter,
    private val primaryLabel: String,
    private val secondaryLabel: String,
    private val volumeLabel: String,
    private val onOpenSession: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedGym: String?,
    private val onSelectGym: (String?) -> Unit
) : (LazyListScope) -> Unit {
  /**
   * p1 goes last, after every captured value, so the same instance fills whichever scope calls it.
   */
  override fun invoke(p1: LazyListScope) {
    // Arguments are positional. label and primaryLabel to volumeLabel are all Strings, so
    // swapping them still compiles but shows the wrong text.
    exerciseHubLazyListContent(summary, label, onRangeChange, range, onMetricChange, entity, point, points, selectedIndex, onSelectPoint, metric, formatter, primaryLabel, secondaryLabel, volumeLabel, onOpenSession, onDismiss, selectedGym, onSelectGym, p1)
  }
}
