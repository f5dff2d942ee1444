/*
 * Drives GymsScreen and the view model's GPS location matching under Robolectric, using a shadowed
 * location manager. fix pushes a simulated GPS reading, refreshGpsInference(force = true) asks the
 * view model to take it up, and awaitUntil polls the state flows until the expected result shows.
 * Gyms are added through the screen's add form, either at the current fix or at a typed address.
 * The tests then check radius matching, machine profiles surviving gym edits, past sessions being
 * matched to a new gym, and address lookup against a local HTTP server. After each test, the
 * view-model scope, the rest-timer holder and the database singleton are reset.
 */
package com.exercise.setlog.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.testing.awaitOnMainLooper
import com.sun.net.httpserver.HttpServer
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.net.InetSocketAddress
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class GymsScreenTest {
    /**
     * Built when the test class is constructed, so the rule below shadows this same application
     * and location manager.
     */
    private val app = ApplicationProvider.getApplicationContext<SetLogApp>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val compose = createComposeRule()

    // Location is granted and only GPS is on before the view model reads them; the compose host
    // (a bare ComponentActivity) is registered with the package manager.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
            shadowOf(locationManager).setProviderEnabled("fused", false)
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
            )
        }
    }).around(compose)

    private val vm by lazy { SetLogViewModel(app) }

    @After
    fun tearDown() {
        // Coroutines are cancelled before the database reset so none is left running across it.
        vm.viewModelScope.cancel()
        RestTimerStateHolder.clear()
        resetDatabaseSingleton()
    }

    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    /** A fresh, accurate GPS fix at [lat], [lon]. */
    private fun fix(lat: Double, lon: Double) {
        // Both time stamps are set to now, and accuracy is given in metres.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * onRequestLocationPermissions is a no-op because the rule has already granted fine location.
     */
    private fun showScreen() = compose.setContent { GymsScreen(vm, onBack = {}, onRequestLocationPermissions = {}) }

    private fun addGym(name: String, address: String? = null) {
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Gym name").performTextInput(name)
        // With no address the form pins the gym at the last simulated fix.
        if (address != null) compose.onNodeWithText("Street address or lat, lng").performTextInput(address)
        else compose.onNodeWithText("Use my current GPS").performClick()
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun gymAddedAtTheCurrentFixIsMatchedOnlyWithinItsRadius() {
        fix(40.0, -75.0)
        showScreen()
        addGym("Riverside Gym")
        // The exact equality holds because a gym pinned at the fix stores 40.0 as given.
        awaitUntil("the gym pinned at the fix") { vm.locations.value.singleOrNull()?.latitude == 40.0 }
        // The row shows coordinates to five decimals and a 200 m radius that this test never set.
        compose.onNodeWithText("40.00000, -75.00000 · 200 m radius").assertExists()

        fix(40.001, -75.0) // 111 m north: inside the 200 m radius
        vm.refreshGpsInference(force = true)
        awaitUntil("the match") { vm.gpsMatch.value?.location?.name == "Riverside Gym" }
        // A match also makes the gym the selected home location.
        assertEquals(vm.locations.value.single().id, vm.selectedHomeLocationId.value)

        fix(40.003, -75.0) // 334 m north: outside it
        vm.refreshGpsInference(force = true)
        // Waits until the new fix has been read before asserting, so the match left over from the
        // previous fix cannot decide the check.
        awaitUntil("the new fix") { vm.lastGpsCoordinates.value?.latitude == 40.003 }
        assertNull(vm.gpsMatch.value)
    }

    @Test
    fun machineProfilesOfAGymOutliveChangesToTheGym() {
        fix(40.0, -75.0)
        showScreen()
        addGym("Tower Gym")
        awaitUntil("the pinned gym") { vm.locations.value.singleOrNull()?.latitude == 40.0 }
        vm.refreshGpsInference(force = true)
        // The gym has to be selected before the workout starts, so the session takes its
        // locationId.
        awaitUntil("the match") { vm.selectedHomeLocationId.value == vm.locations.value.single().id }
        var started = false
        vm.startNewWorkout(onStarted = { started = true })
        awaitUntil("the session at the gym") { started && vm.activeSessionEntity.value?.locationId != null }
        // Saves a calibration for one machine with applyAsGymCableDefault set, then waits for both
        // the gym row's cable multiplier and that machine's profile.
        fun calibrate(exercise: String, machine: String, multiplier: Double) {
            vm.selectOrCreateExercise(exercise, ExerciseType.WEIGHTED)
            awaitUntil("the input") { vm.activeInput.value?.exercise?.name == exercise && vm.activeSessionDetails.value != null }
            vm.saveMachineCalibration(machine, null, multiplier, 0.0, 5.0, applyAsGymCableDefault = true)
            awaitUntil("the gym cable default") { vm.locations.value.single().defaultCableMultiplier == multiplier }
            awaitUntil("the profile") { vm.allEquipmentProfiles.value.any { it.machineName == machine } }
        }
        // Re-read on each call, so every assertion sees the profiles as they are at that moment.
        val machines = { vm.allEquipmentProfiles.value.map { it.machineName }.toSet() }
        calibrate("Lat Pulldown", "Tower B", 2.0)
        // A second cable default at the same gym rewrites the gym row.
        calibrate("Face Pulls", "Tower A", 2.5)
        assertEquals(setOf("Tower A", "Tower B"), machines())

        // The gym row shows the latest default, 2.5, to two decimals.
        compose.onNodeWithText("Cable multiplier ×2.50").assertExists()
        // Resetting the gym default to 1.0 must leave both machine profiles in place.
        compose.onNodeWithText("Reset").performClick()
        awaitUntil("the reset cable default") { vm.locations.value.single().defaultCableMultiplier == 1.0 }
        assertEquals(setOf("Tower A", "Tower B"), machines())

        compose.onNodeWithContentDescription("Edit Tower Gym").performClick()
        // The rename goes through the edit sheet, and both profiles must still be listed
        // afterwards.
        compose.onNodeWithText("Gym name").performTextReplacement("Tower Gym North")
        compose.onNodeWithText("Save").performClick()
        awaitUntil("the renamed gym") { vm.locations.value.single().name == "Tower Gym North" }
        assertEquals(setOf("Tower A", "Tower B"), machines())
    }

    @Test
    fun unknownSessionsAreReconciledToAGymAddedLaterAtTheirCoordinates() {
        val starts = listOf(51.5 to -0.1, 51.52 to -0.1) // the second is 2.2 km further north
        for ((lat, lon) in starts) {
            fix(lat, lon)
            vm.refreshGpsInference(force = true)
            // Each workout starts only after the view model has read its fix, so the session
            // records those coordinates.
            awaitUntil("the fix") { vm.lastGpsCoordinates.value?.latitude == lat }
            var started = false
            vm.startNewWorkout(onStarted = { started = true })
            awaitUntil("the session") { started && vm.activeSessionEntity.value != null }
            vm.selectOrCreateExercise("Bench Press", ExerciseType.WEIGHTED)
            awaitUntil("the input") { vm.activeInput.value?.exercise?.name == "Bench Press" }
            vm.updateWeight(135.0)
            vm.updateReps(8)
            vm.logCurrentSet(startRestAfter = false) // an empty workout would be discarded
            awaitUntil("the set") { vm.activeSessionDetails.value?.exercises.orEmpty().any { it.sets.isNotEmpty() } }
            var finished = false
            vm.finishActiveWorkout { finished = true }
            awaitUntil("the finish") { finished && vm.activeSessionEntity.value == null }
        }
        awaitUntil("two sessions") { vm.allSessions.value.size == 2 }
        // With no gyms yet, both sessions are saved with the name snapshot Unknown.
        assertEquals(listOf("Unknown", "Unknown"), vm.allSessions.value.map { it.session.locationNameSnapshot })

        showScreen()
        // The typed coordinates lie 0.0005° of latitude (about 56 m) from the first session and
        // about 2.2 km from the second.
        addGym("Old Street Club", address = "51.5005, -0.1")
        awaitUntil("the gym and its reconciled session") {
            // Waiting for both the gym and one renamed session keeps the sessions from being read
            // before the matching has run.
            vm.locations.value.size == 1 &&
                vm.allSessions.value.count { it.session.locationNameSnapshot == "Old Street Club" } == 1
        }
        val gym = vm.locations.value.single()
        // Sessions are keyed by their stored latitude, which equals the exact fix value.
        val byLat = vm.allSessions.value.associateBy { it.session.latitude }
        assertEquals(gym.id, byLat[51.5]!!.session.locationId)
        // Only the nearby session takes the gym's id; the far one stays unlinked.
        assertNull(byLat[51.52]!!.session.locationId)
        // The undo toast counts just the one matched workout.
        assertEquals("Matched 1 past workout to Old Street Club", vm.undoToastEvent.value?.message)
    }

    @Test
    fun editSheetMovesAGymToALookedUpAddressAndEmptyingItClearsTheLocation() {
        // The platform geocoder has no results here, so the lookup falls back to the web service,
        // served by this test at the address the setting names.
        val queries = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/search") { ex ->
                queries += ex.requestURI.query
                // The reply gives latitude and longitude as JSON strings, and the assertion below
                // expects them stored as the number 48.8584.
                val body = """[{"lat":"48.8584","lon":"2.2945","display_name":"Champ de Mars, Paris"}]""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // setProperty returns the previous value, which is kept so the finally block can restore
        // it, or clear the property if there was none.
        val setting = System.setProperty("setlog.geocode.baseUrl", "http://127.0.0.1:${server.address.port}")
        try {
            fix(40.0, -75.0)
            showScreen()
            addGym("Tower Gym")
            awaitUntil("the pinned gym") { vm.locations.value.singleOrNull()?.latitude != null }
            compose.onNodeWithContentDescription("Edit Tower Gym").performClick()
            // The edit sheet fills the address field with the pinned coordinates to five decimals,
            // and that text is cleared before the place name is typed.
            compose.onNodeWithText("40.00000, -75.00000").performTextClearance()
            compose.onNodeWithText("Street address or lat, lng").performTextInput("Champ de Mars")
            compose.onNodeWithText("Save").performClick()
            awaitUntil("the gym moved to the match") { vm.locations.value.single().latitude == 48.8584 }
            compose.onNodeWithText("Saved location for Tower Gym").assertExists()
            // Exactly one request is expected, with the typed words encoded as q=Champ+de+Mars and
            // a limit of 5.
            assertEquals(listOf("format=json&limit=5&q=Champ+de+Mars"), queries)

            // An emptied address field saves the gym without a location.
            compose.onNodeWithContentDescription("Edit Tower Gym").performClick()
            compose.onNodeWithText("48.85840, 2.29450").performTextClearance()
            compose.onNodeWithText("Save").performClick()
            // Saving an empty field sets the gym's latitude to null instead of keeping the old
            // point.
            awaitUntil("the cleared location") { vm.locations.value.single().latitude == null }
            compose.onNodeWithText("No location pinned").assertExists()
        } finally {
            // stop(0) shuts the server down without a delay, and it runs even when an assertion
            // has failed.
            server.stop(0)
            setting?.let { System.setProperty("setlog.geocode.baseUrl", it) } ?: System.clearProperty("setlog.geocode.baseUrl")
        }
    }
}
