/*
 * Turns exercise search results into lazy-list items for a picker sheet, alongside small helpers
 * that read or write a MutableState's value. fuzzyResultsLazyContent runs inside a LazyListScope
 * builder and adds items to the scope it is given, in order: either up to three titled sections or
 * one flat list, then an optional footer for creating a custom exercise. Every row is drawn by
 * FuzzySearchResultRow with the same selection map, name set and callbacks, so the sections differ
 * only in their header and item keys. The custom name and group states are passed on to the footer
 * unchanged.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.Exercise
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.theme.getSurfaceOutline
import com.exercise.setlog.ui.theme.getTextSecondary

/**
 * Reading state.value during composition registers the read, so a composable that reads through
 * these getters is recomposed when the value changes.
 */
private fun fuzzyQueryValue(state: MutableState<String>) = state.value


private fun fuzzyGroupValue(state: MutableState<MuscleGroup?>) = state.value


private fun fuzzyFilterOn(state: MutableState<Boolean>) = state.value

/**
 * Writes straight into the shared state, so every reader of the same MutableState sees the new
 * value on the next recomposition.
 */
private fun setFuzzyFilterOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun fuzzyTypeValue(state: MutableState<ExerciseType?>) = state.value

private fun fuzzyToggleOn(state: MutableState<Boolean>) = state.value

private fun setFuzzyToggleOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


// Builds the search result list: grouped sections while searching at a gym, otherwise one flat list.
private fun fuzzyResultsLazyContent(
    hasQuery: Boolean,
    hasGym: Boolean,
    atGymExercises: List<ExerciseSearchResult>,
    otherNormalQ: List<ExerciseSearchResult>,
    allCatalogExercises: List<ExerciseSearchResult>,
    alphabeticalResults: List<ExerciseSearchResult>,
    query: String,
    isCustomOneGroup: Boolean,
    gymName: String,
    selectedIds: Map<Long, Int>,
    existingNames: Set<String>,
    aiDropdownInput: Boolean,
    onConfirmSelection: (Exercise) -> Unit,
    onGoToAiDropdownMode: (Exercise) -> Unit,
    onCreateCustomExercise: (String, MuscleGroup) -> Unit,
    customName: MutableState<String>,
    customGroup: MutableState<MuscleGroup>,
    lazyContent: LazyListScope,
) {
    // Sections are used only when a query and a gym are both present. Otherwise
    // alphabeticalResults is shown flat and the three section lists are ignored.
    if (hasQuery && hasGym) {
        // An empty section adds neither header nor rows, so no header ever shows a count of 0.
        if (atGymExercises.isNotEmpty()) {
            lazyContent.item(key = "hdr_at_gym") {
                SearchSectionHeader("At $gymName", atGymExercises.size)
            }
            // Lazy-list keys must be unique across the whole list. The gym_, reg_ and all_
            // prefixes keep an exercise that appears in two sections from producing a duplicate
            // key.
            lazyContent.itemsIndexed(
                atGymExercises,
                key = { _, result -> "gym_" + result.exercise.id },
            ) { _, result ->
                FuzzySearchResultRow(
                    result = result,
                    selectedIds = selectedIds,
                    existingNames = existingNames,
                    aiDropdownInput = aiDropdownInput,
                    onConfirmSelection = onConfirmSelection,
                    onGoToAiDropdownMode = onGoToAiDropdownMode,
                )
            }
        }
        if (otherNormalQ.isNotEmpty()) {
            lazyContent.item(key = "hdr_other_regulars") {
                // The label depends on whether the gym section was emitted. For example, with 0
                // gym matches and 3 others, the header reads "My Exercises" with 3; with 2 gym
                // matches, it reads "Other Regulars".
                SearchSectionHeader(
                    if (atGymExercises.isNotEmpty()) "Other Regulars" else "My Exercises",
                    otherNormalQ.size,
                )
            }
            lazyContent.itemsIndexed(
                otherNormalQ,
                key = { _, result -> "reg_" + result.exercise.id },
            ) { _, result ->
                FuzzySearchResultRow(
                    result = result,
                    selectedIds = selectedIds,
                    existingNames = existingNames,
                    aiDropdownInput = aiDropdownInput,
                    onConfirmSelection = onConfirmSelection,
                    onGoToAiDropdownMode = onGoToAiDropdownMode,
                )
            }
        }
        if (allCatalogExercises.isNotEmpty()) {
            lazyContent.item(key = "hdr_all_catalog") {
                SearchSectionHeader("All Exercises", allCatalogExercises.size)
            }
            lazyContent.itemsIndexed(
                allCatalogExercises,
                key = { _, result -> "all_" + result.exercise.id },
            ) { _, result ->
                FuzzySearchResultRow(
                    result = result,
                    selectedIds = selectedIds,
                    existingNames = existingNames,
                    aiDropdownInput = aiDropdownInput,
                    onConfirmSelection = onConfirmSelection,
                    onGoToAiDropdownMode = onGoToAiDropdownMode,
                )
            }
        }
    } else {
        // The flat list keys rows by the bare exercise id, so the ids in alphabeticalResults must
        // be distinct. These keys cannot clash with the footer's string key.
        lazyContent.itemsIndexed(
            alphabeticalResults,
            key = { _, result -> result.exercise.id },
        ) { _, result ->
            FuzzySearchResultRow(
                result = result,
                selectedIds = selectedIds,
                existingNames = existingNames,
                aiDropdownInput = aiDropdownInput,
                onConfirmSelection = onConfirmSelection,
                onGoToAiDropdownMode = onGoToAiDropdownMode,
            )
        }
    }

    // The footer checks query itself rather than hasQuery and is appended after either layout. In
    // sectioned mode it still receives alphabeticalResults, even though that list is not drawn.
    if (query.length > 0 && !isCustomOneGroup) {
        lazyContent.item(key = "create_custom_footer") {
            CreateCustomExerciseFooter(
                query = query,
                results = alphabeticalResults,
                name = customName,
                group = customGroup,
                onCreateCustomExercise = onCreateCustomExercise,
            )
        }
    }
}
