package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.MuscleGroup

/**
 * Either muscle field may be null.
 */
data class SvgMusclePart(
    val primaryMuscle: MuscleGroup?,
    /**
     * Optional second muscle group associated with this part.
     */
    val secondaryAlias: MuscleGroup? = null,
    val paths: List<String>,
)
