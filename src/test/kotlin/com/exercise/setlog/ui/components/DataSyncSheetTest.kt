/*
 * Renders DataSyncSheet alone in the compose rule's bare activity, with its own view model on
 * SetLogApp. It checks the sheet's sections and the message shown without Health Connect. It also
 * checks that a result posted by a button shows on the open sheet without blocking the companion's
 * start, and that Paste JSON opens the paste form. After each test the view model's scope is
 * cancelled and the database reset.
 */
package com.exercise.setlog.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionService
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.testing.declaringBareActivity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataSyncSheetTest {
    /**
     * Not a rule itself: the chain below runs it inside the bare activity's declaration.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    private val vm by lazy { SetLogViewModel(ApplicationProvider.getApplicationContext<SetLogApp>()) }

    @After
    fun tearDown() {
        vm.viewModelScope.cancel()
        awaitSeedingThenResetDatabase()
    }

    @Test
    fun sheetShowsItsSectionsAndOpensThePasteForm() {
        compose.setContent { DataSyncSheet(vm, onDismiss = {}) }
        // Each is scrolled to first, since the sheet scrolls and lower sections may lie off
        // screen.
        listOf("HEALTH CONNECT", "WORKOUT LOG AS TEXT", "BACKUP", "IMPORT", "DESKTOP COMPANION", "Start Desktop Companion")
            .forEach { compose.onNodeWithText(it).performScrollTo().assertExists() }
        // Without the Health Connect provider the sheet says so instead of offering a sync.
        compose.onNodeWithText("Health Connect is not available on this device.").assertExists()
        // A result posted while the sheet stays open shows on the sheet.
        compose.onNodeWithText("Copy AI Import Prompt").performScrollTo().performClick()
        compose.onNodeWithText("Copied LLM import prompt").assertExists()
        // It leaves the sheet's buttons free: the companion's start, at the foot of the sheet, takes a tap.
        compose.onNodeWithText("Start Desktop Companion").performScrollTo().performClick()
        // Pops each recorded start intent until none is left; any stops at the first one naming
        // DesktopCompanionService.
        assertTrue(generateSequence { shadowOf(ApplicationProvider.getApplicationContext<SetLogApp>()).nextStartedService }
            .any { it.component?.className == DesktopCompanionService::class.java.name })
        compose.onNodeWithText("Paste JSON").performScrollTo().performClick()
        compose.onNodeWithText("Import Pasted JSON").assertExists()
    }
}
