/*
 * Home routine choice: auto-recommended, freestyle, or one specific routine given by its id.
 */
package com.exercise.setlog.ui.viewmodel

sealed class HomeRoutineSelection {
    data object AutoRecommended : HomeRoutineSelection()

    data object Freestyle : HomeRoutineSelection()

    data class Specific(
        val routineId: String
    ) : HomeRoutineSelection()
}
