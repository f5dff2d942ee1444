package com.exercise.setlog

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = awaitSeedingThenResetDatabase()

    @Test
    fun homeShowsTheSeededAppAndOpensTheExerciseSearch() {
        compose.onNodeWithText("No workouts logged yet").assertExists()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Start Workout")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Exercises & Form Guides").performClick()
        // the explore route searches the starter exercises that SetLogApp seeded
        compose.onNode(hasSetTextAction()).performTextInput("bench")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bench Press")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun exploreCreatesAnExerciseWithNoWorkoutRunning() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Start Workout")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Exercises & Form Guides").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Xyzzy Hold")
        compose.onNodeWithText("Create \"Xyzzy Hold\"").performClick()
        compose.waitUntil(10_000) { compose.activity.viewModel.exercises.value.any { it.name == "Xyzzy Hold" } }
    }
}
