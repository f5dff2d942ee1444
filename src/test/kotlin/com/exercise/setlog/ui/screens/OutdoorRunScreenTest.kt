package com.exercise.setlog.ui.screens

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.running.RunTrackerService
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutdoorRunScreenTest {
    private val app: SetLogApp = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    // createComposeRule hosts the content in a bare ComponentActivity, which the manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
            )
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }).around(compose)

    private val vm by lazy { SetLogViewModel(app) }

    @After
    fun tearDown() {
        RunTrackerService.stop(app)
        GpsWarmupManager.stopWarmup()
        vm.viewModelScope.cancel()
        resetDatabaseSingleton()
    }

    @Test
    fun startControlStartsTheRunAndGivesWayToPause() {
        var permissionAsked = false
        compose.setContent {
            OutdoorRunScreen(vm, onBack = {}, onRunSaved = {}, onSwitchToTreadmill = {},
                onRequestLocationPermission = { permissionAsked = true })
        }
        compose.onNodeWithText("Treadmill").assertExists()
        compose.onNodeWithText("Start Run").performClick()
        assertEquals(RunTrackingPhase.RUNNING, vm.runTrackerSnapshot.value.phase)
        compose.onNodeWithText("Pause Run").assertExists()
        // A run in progress offers no switch to the treadmill; permission was there, so never asked.
        compose.onNodeWithText("Treadmill").assertDoesNotExist()
        assertEquals(false, permissionAsked)
    }
}
