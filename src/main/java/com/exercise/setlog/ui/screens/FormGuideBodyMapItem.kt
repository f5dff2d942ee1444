package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.exercise.setlog.domain.ExerciseFormGuide
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.components.AnatomicalBodyMap

private class FormGuideBodyMapItem(
    private val guide: ExerciseFormGuide,
    private val focusedPitfallMuscles: List<MuscleGroup>,
    private val focusedPitfallIndex: MutableState<Int?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // All pitfall muscles are passed only while some pitfall is focused. The focused pitfall's
        // own muscles arrive separately and are not worked out here from the index.
        AnatomicalBodyMap(
            primary = guide.primaryMuscles,
            secondary = guide.secondaryMuscles,
            pitfallMuscles = if (focusedPitfallIndex.value != null) guide.allPitfallMuscles else emptyList(),
            focusedPitfallMuscles = focusedPitfallMuscles,
            compact = true,
        )
    }
}
