/*
 * Holds one parsed muscle part: its optional muscle mappings, the same shapes as Compose and
 * Android paths, and its hit regions.
 */
package com.exercise.setlog.ui.components

import android.graphics.Path as AndroidPath
import android.graphics.Region
import androidx.compose.ui.graphics.Path as ComposePath
import com.exercise.setlog.domain.MuscleGroup

internal data class ParsedSvgPart(
    val primaryMuscle: MuscleGroup?,
    val secondaryAlias: MuscleGroup?,
    val composePaths: List<ComposePath>,
    val androidPaths: List<AndroidPath>,
    val hitRegions: List<Region>,
)
