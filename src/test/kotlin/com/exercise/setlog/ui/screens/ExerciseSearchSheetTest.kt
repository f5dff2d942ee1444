/*
 * Tests the exercise picker in two forms: FuzzyExerciseSearchSheet for typing, picking and
 * creating, and FuzzyExerciseSearchContent for the sectioned browse list. Three fixed
 * ExerciseEntity values act as the catalog, and the callbacks capture what the picker reports. The
 * browse test supplies usage stats keyed by exercise id, a session context and the ids already in
 * the session. It then checks which section headings and row labels appear.
 */
package com.exercise.setlog.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.testing.declaringBareActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExerciseSearchSheetTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    @After
    fun tearDown() = awaitSeedingThenResetDatabase()

    /**
     * Both tests share these three entities; the stats map below is keyed by their ids.
     */
    private val bench = ExerciseEntity(name = "Bench Press")
    private val squat = ExerciseEntity(name = "Back Squat")
    private val curl = ExerciseEntity(name = "Hammer Curl")

    @Test
    fun searchPicksAnExerciseOrCreatesATypedOne() {
        var picked: ExerciseEntity? = null
        var created: Pair<String, ExerciseType>? = null
        compose.setContent {
            FuzzyExerciseSearchSheet(
                exercises = listOf(bench, squat, curl),
                usageStats = emptyMap(),
                onDismiss = {},
                onSelectExisting = { picked = it },
                onCreateNew = { name, type -> created = name to type }
            )
        }
        // Lowercase "bench" still matches Bench Press, and the filter hides Back Squat.
        compose.onNode(hasSetTextAction()).performTextInput("bench")
        compose.onNodeWithText("Back Squat").assertDoesNotExist()
        compose.onNodeWithText("Bench Press").performClick()
        // onSelectExisting receives the entity that was passed in, compared here by equality.
        assertEquals(bench, picked)

        // A name nothing matches offers its create card with the type chips at once.
        compose.onNode(hasSetTextAction()).performTextReplacement("Zercher Carry")
        // Selecting the Bodyweight chip changes both the card label and the type handed to
        // onCreateNew.
        compose.onNodeWithText("Bodyweight").performClick()
        compose.onNodeWithText("Add \"Zercher Carry\" (Bodyweight)").performClick()
        assertEquals("Zercher Carry" to ExerciseType.BODYWEIGHT, created)
    }

    @Test
    fun browsingSplitsUsedHereRegularsAndTheRest() {
        // Bench has 2 uses at this location, squat has 3 uses but none here, and curl has no stats
        // at all, giving one exercise for each heading checked below.
        val stats = mapOf(
            bench.id to ExerciseUsageStat(bench.id, totalCount = 4, locationCount = 2, lastUsedAt = 1L, lastUsedAtLocation = 1L, lastSummary = "135lb × 8"),
            squat.id to ExerciseUsageStat(squat.id, totalCount = 3, locationCount = 0, lastUsedAt = 1L)
        )
        compose.setContent {
            FuzzyExerciseSearchContent(
                allExercises = listOf(bench, squat, curl),
                usageStats = stats,
                onSelectExercise = {},
                onCreateNew = { _, _ -> },
                sessionCtx = " Home Gym ",
                activeSessionExercises = setOf(bench.id),
                autoFocus = false
            )
        }
        // The padded " Home Gym " context must show trimmed, because the heading has to match
        // "Used at Home Gym" exactly.
        compose.onNodeWithText("Used at Home Gym").assertExists()
        compose.onNodeWithText("OTHER GYMS").assertExists()
        compose.onNodeWithText("ALL EXERCISES").assertExists()
        // Bench was done in this session, so its row says so instead of its usage.
        compose.onNodeWithText("Today").assertExists()
        // Hammer Curl, with no stats, still appears in the list.
        compose.onNodeWithText("Hammer Curl").assertExists()
    }
}
