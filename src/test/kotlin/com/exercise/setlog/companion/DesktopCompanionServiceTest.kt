package com.exercise.setlog.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.testing.resetDatabaseSingleton
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class DesktopCompanionServiceTest {
    private val app: SetLogApp = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        DesktopCompanionStateHolder.reset()
        resetDatabaseSingleton()
    }

    private fun status(url: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        val code = conn.responseCode
        return code to (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    @Test
    fun tileStartServesOverviewWithTokenAndStopEndsIt() = runBlocking {
        val run = RunRecordEntity(title = "Long run", distanceMiles = 10.0)
        app.repository.saveRunRecord(run)
        // A free port instead of 8765, so parallel builds on one machine do not collide.
        val port = ServerSocket(0).use { it.localPort }
        DesktopCompanionStateHolder.update(DesktopCompanionState(port = port))

        val tile = Robolectric.buildService(DesktopCompanionTileService::class.java).create().get()
        tile.onClick()
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DesktopCompanionService::class.java, intent).create().startCommand(0, 1)
        val state = DesktopCompanionStateHolder.state.value
        assertTrue(state.isRunning && state.token.isNotBlank())

        assertEquals(401, status("http://127.0.0.1:$port/api/overview").first)
        val (code, body) = status("http://127.0.0.1:$port/api/overview?token=${state.token}")
        assertEquals(200, code)
        val runs = Json.parseToJsonElement(body).jsonObject.getValue("runs").jsonArray
        assertEquals(run.id, runs.single().jsonObject.getValue("id").jsonPrimitive.content)

        tile.onClick()
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertFalse(DesktopCompanionStateHolder.state.value.isRunning)
        ServerSocket(port).close()
    }

    @Test
    fun portInUseIsPublishedAsError() {
        ServerSocket(0).use { taken ->
            DesktopCompanionStateHolder.update(DesktopCompanionState(port = taken.localPort))
            DesktopCompanionService.start(app)
            Robolectric.buildService(DesktopCompanionService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            val state = DesktopCompanionStateHolder.state.value
            assertFalse(state.isRunning)
            assertTrue(state.error!!.isNotBlank())
        }
    }
}
