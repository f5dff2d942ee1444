package com.exercise.setlog.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import com.exercise.setlog.domain.MuscleGroup

/** Re-runs the body map with its captured arguments when its scope recomposes. */
private class AnatomicalBodyMapContent(
    private val title: String,
    private val path: Path,
    private val outline: List<*>,
    private val scale: Float,
    private val fills: List<*>,
    private val borders: List<*>,
    private val labels: List<*>,
    private val highlights: List<*>,
    private val onRegionClick: (MuscleGroup) -> Unit,
    private val intensities: Map<MuscleGroup, Float>,
    private val group: MuscleGroup,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changed, changed1 and defaultMask are passed back as stored. This way the rerun sees the
     * same change and default-argument state as the first call.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Arguments keep AnatomicalBodyMapCanvas order. The composer and flags passed to this
        // restart go last.
        AnatomicalBodyMapCanvas(
            title,
            path,
            outline,
            scale,
            fills,
            borders,
            labels,
            highlights,
            onRegionClick,
            intensities,
            group,
            modifier,
            changed,
            changed1,
            defaultMask,
            composer,
            flags,
        )
    }
}
