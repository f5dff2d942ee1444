/*
 * Shows the exercise search as a full-screen destination whose picks and new names open the
 * exercise hub. Location data from the view model and the active session state supply a context
 * label and the ids of exercises already logged. These values go into FuzzyExerciseSearchContent,
 * whose callbacks write to openHubState through MainActivity.openHub or pop the back stack. State
 * holders come in through the constructor and are read on each composition.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.ui.screens.ExerciseHubTab
import com.exercise.setlog.ui.screens.FuzzyExerciseSearchContent
import com.exercise.setlog.ui.theme.BgDark

import kotlin.Triple

/**
 * Holds State objects, not plain values, so the click lambdas read usageStats.value and
 * activeSessionDetails.value at click time rather than at composition.
 */
internal class ExerciseSearchDestination(
    private val mainActivity: MainActivity,
    private val activeSessionDetails: State<WorkoutSessionWithDetails?>,
    private val usageStats: State<Map<String, ExerciseUsageStat>>,
    private val navController: NavHostController,
    private val allExercises: State<List<ExerciseEntity>>,
    private val openHubState: MutableState<Triple<String, ExerciseHubTab, Boolean>?>
) {
    /**
     * As an operator invoke, an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // collectAsState subscribes to both flows, so a change in locations or the home id
        // recomposes this destination.
        val locations by mainActivity.viewModel.locations.collectAsState()
        val selectedHomeId by mainActivity.viewModel.selectedHomeLocationId.collectAsState()
        // A running session's location snapshot wins; otherwise the home location's name is used,
        // e.g. selectedHomeId 3 with a location of id 3 named Garage gives Garage. The result is
        // null if neither matches.
        val sessionCtx = activeSessionDetails.value?.session?.locationNameSnapshot ?: locations.find {
            it.id == selectedHomeId
        }?.name
        // Ids of exercises that already have logged sets in the active session
        val activeExercisesInSession = remember(activeSessionDetails.value) {
            // Keyed on the session details object, so the set is rebuilt only when that object
            // changes. An exercise with an empty sets list is left out, and no session gives an
            // empty set.
            activeSessionDetails.value?.exercises?.filter {
                it.sets.isNotEmpty()
            }?.map {
                it.exercise.id
            }?.toSet() ?: emptySet()
        }
        // background comes before the padding modifiers, so BgDark fills behind the status bar,
        // navigation bar and keyboard while the content stays inset from them.
        Box(
            modifier = Modifier.fillMaxSize().background(BgDark).statusBarsPadding().navigationBarsPadding().imePadding()
        ) {
            // A picked exercise opens on PROGRESS only if its totalCount is above zero. A missing
            // stat counts as zero and opens FORM. New names always open FORM: during a workout
            // after selectOrCreateExercise adds them to it, otherwise once createExerciseOnly has
            // stored them. The hub is linked whenever a session is active.
            FuzzyExerciseSearchContent(
                allExercises = allExercises.value,
                usageStats = usageStats.value,
                onSelectExercise = {
                    val hasStats = (usageStats.value[it.id]?.totalCount ?: 0) > 0
                    MainActivity.openHub(
                        openHubState = openHubState,
                        title = it.name,
                        tab = if (hasStats) ExerciseHubTab.PROGRESS else ExerciseHubTab.FORM,
                        isLinked = activeSessionDetails.value != null
                    )
                },
                onCreateNew = { name, type ->
                    if (activeSessionDetails.value != null) {
                        // The hub opens right after this call, titled with the typed name, without
                        // waiting for any result.
                        mainActivity.viewModel.selectOrCreateExercise(name, type, null)
                        MainActivity.openHub(openHubState = openHubState, title = name, tab = ExerciseHubTab.FORM, isLinked = true)
                    } else {
                        // Here the hub opens only when the callback fires, and its title is taken
                        // from the returned entity.
                        mainActivity.viewModel.createExerciseOnly(name, type) { created ->
                            MainActivity.openHub(openHubState = openHubState, title = created.name, tab = ExerciseHubTab.FORM, isLinked = false)
                        }
                    }
                },
                onBack = {
                    navController.popBackStack()
                },
                sessionCtx = sessionCtx,
                activeSessionExercises = activeExercisesInSession,
                isFullScreen = true,
                showCloseButton = false
            )
        }
    }
}
