/*
 * Packages the inputs of the running progress list into a function object that a lazy list builder
 * can invoke with its scope, deferring all content to progressLazyListContent.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.domain.RunningProgressSummary
import java.time.format.DateTimeFormatter

internal class ProgressLazyListLambda(
    private val summary: RunningProgressSummary?,
    private val range: ProgressRange,
    private val text: String,
    private val state: MutableState<RunningDistanceType>,
    private val formatter: DateTimeFormatter,
    private val secondState: MutableState<RunningSummaryChart>,
    private val callback: Function1<OpenWorkoutDetail, Unit>
) :
    Function1<LazyListScope, kotlin.Any?>
{
    override fun invoke(scope: LazyListScope): kotlin.Any? {
        // Forwards the captured values unchanged, with the scope passed last, and returns whatever
        // progressLazyListContent returns.
        return progressLazyListContent(
            summary,
            range,
            text,
            state,
            formatter,
            secondState,
            callback,
            scope
        )
    }
}
