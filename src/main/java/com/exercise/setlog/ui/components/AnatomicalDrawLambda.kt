package com.exercise.setlog.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.exercise.setlog.domain.MuscleGroup

/**
 * Draw callback for one muscle region. It holds the path, scale and style lists that
 * drawMuscleRegion uses.
 */
private class AnatomicalDrawLambda(
    private val scale: Float,
    private val path: Path,
    private val outline: List<*>,
    private val intensities: Map<MuscleGroup, Float>,
    private val group: MuscleGroup,
    private val fills: List<*>,
    private val borders: List<*>,
    private val labels: List<*>,
    private val highlights: List<*>,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The argument order must match drawMuscleRegion, with the DrawScope passed last.
        drawMuscleRegion(
            scale,
            path,
            outline,
            intensities,
            group,
            fills,
            borders,
            labels,
            highlights,
            drawScope,
        )
    }
}
