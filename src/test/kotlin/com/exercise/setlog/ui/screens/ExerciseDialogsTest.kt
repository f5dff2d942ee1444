/*
 * Renders EditSetDialog and MachineCalibrationDialog on their own with fixed arguments and records
 * what each one passes to onSave. No view model is involved. Each test types into text fields
 * found by their labels, clicks the dialog's chips and buttons, and compares the recorded argument
 * lists with the expected values. The database is reset through awaitSeedingThenResetDatabase
 * after each test.
 */
package com.exercise.setlog.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SetEntryEntity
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
class ExerciseDialogsTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    @After
    fun tearDown() = awaitSeedingThenResetDatabase()

    /**
     * Finds an editable node whose text matches the given label; the label is what tells the
     * dialog's fields apart.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun editSetSavesKilogramsAsPoundsAndOnlyTheFieldsOfItsType() {
        // Each onSave call is stored as one list of its five arguments, so the assertion can
        // destructure the single call.
        val saved = mutableListOf<List<Any?>>()
        compose.setContent {
            EditSetDialog(
                set = SetEntryEntity(sessionExerciseId = "se", setIndex = 1, rawWeightLbs = 100.0, reps = 5, durationSeconds = 90),
                exerciseType = ExerciseType.WEIGHTED,
                onDismiss = {},
                onSave = { w, r, d, s, n -> saved += listOf(w, r, d, s, n) },
                onDelete = {}
            )
        }
        // The set with setIndex 1 is titled #2, so the title counts from one.
        compose.onNodeWithText("Edit Set #2").assertExists()
        // Switching the unit clears the weight instead of converting it.
        compose.onNodeWithText("lb").performClick()
        // After the switch the field is labelled in kilograms; 100 kg is saved as about 220.46 lb
        // (100 × 2.20462).
        field("Weight (kg)").performTextReplacement("100")
        field("Reps").performTextReplacement("6")
        compose.onNodeWithText("Save").performClick()
        // single() fails unless Save called onSave exactly once.
        val (w, r, d, s, n) = saved.single()
        assertEquals(220.46, w as Double, 0.01)
        // A WEIGHTED set sends reps only; the stored 90-second duration is not passed on.
        assertEquals(listOf<Any?>(6, null, null, null), listOf(r, d, s, n))
    }

    @Test
    fun calibrationSavesOnlyTheChosenModeAndResetsToNeutral() {
        // Save and Reset both report through onSave, and the calls are recorded in order.
        val saved = mutableListOf<List<Any>>()
        compose.setContent {
            MachineCalibrationDialog(
                exerciseName = "Cable Row", equipmentCategory = EquipmentCategory.CABLE, gymName = "Home",
                currentMachineName = "Tower 2", availableMachines = emptyList(),
                defaultMultiplier = 2.0, defaultOffsetLbs = 0.0, defaultStep = 5.0, defaultGymCable = true,
                anomaly = null, onSwitchMachine = {}, onDismiss = {},
                onSave = { name, prior, mult, offset, step, cable -> saved += listOf(name, prior, mult, offset, step, cable) }
            )
        }
        // A stored 2.0 multiplier opens in multiplier mode; switching to the offset mode sends a
        // neutral multiplier with the typed offset, and not the stored gym cable default, whose box
        // only the multiplier mode shows.
        compose.onNodeWithText("Offset").performClick()
        // The typed -10 comes back as an offset of -10.0 alongside a multiplier of 1.0.
        field("Offset (lbs); negative = easier stack").performTextReplacement("-10")
        // Picking the 10 chip sets the step that both saved calls carry, in place of the default
        // 5.0.
        compose.onNodeWithText("10").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Reset reports an offset of 0.0 and a multiplier of 1.0 but keeps the chosen step of 10.
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        assertEquals(
            listOf(listOf("Tower 2", "", 1.0, -10.0, 10.0, false), listOf("Tower 2", "", 1.0, 0.0, 10.0, false)),
            saved
        )
    }
}
