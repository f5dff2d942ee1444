package com.exercise.setlog.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.testing.resetDatabaseSingleton
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesktopCompanionServerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = WorkoutRepository(SetLogDatabase.getInstance(context))
    private val prefs = AppPreferences(context)
    private val port = ServerSocket(0).use { it.localPort }
    private var server: DesktopCompanionServer? = null

    @After
    fun tearDown() {
        server?.stop()
        resetDatabaseSingleton()
    }

    private fun serve(token: String) {
        server?.stop()
        server = DesktopCompanionServer(repo, prefs, port, token).also { it.start() }
    }

    private fun get(path: String): Pair<Int, JsonObject> {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        val code = conn.responseCode
        val body = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        return code to Json.parseToJsonElement(body).jsonObject
    }

    private fun day(date: String) = LocalDate.parse(date).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun JsonObject.ids(key: String) = getValue(key).jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content }

    @Test
    fun overviewAnswersSeededDataOnlyWithToken() = runBlocking {
        val gym = repo.saveLocation("Garage")
        val row = repo.createOrGetExercise("Cable Row", ExerciseType.WEIGHTED)
        val older = repo.startSession(gym)
        repo.updateSessionStartedAt(older.id, day("2025-03-01"))
        val newer = repo.startSession(gym)
        val entry = repo.addOrSelectExerciseInSession(newer.id, row.id)
        repo.logSet(newer.id, entry.id, 100.0, 8, null, null, 90, null)
        val run = RunRecordEntity(title = "Tempo", startedAt = day("2025-03-02"), distanceMiles = 3.1)
        repo.saveRunRecord(run)
        serve("pair-token")

        assertEquals(401, get("/api/overview").first)
        assertEquals(401, get("/api/overview?token=wrong").first)
        val (code, overview) = get("/api/overview?token=pair-token")
        assertEquals(200, code)
        assertEquals(listOf(newer.id, older.id), overview.ids("sessions"))
        assertEquals(listOf(run.id), overview.ids("runs"))
        val sets = overview.getValue("sessions").jsonArray[0].jsonObject.getValue("exercises").jsonArray[0]
            .jsonObject.getValue("sets").jsonArray
        assertEquals(8, sets.single().jsonObject.getValue("reps").jsonPrimitive.int)
        val counts = overview.getValue("counts").jsonObject
        assertEquals(listOf(2, 1, 1, 0, 1), listOf("workouts", "runs", "sets", "routines", "gyms").map { counts.getValue(it).jsonPrimitive.int })
        assertEquals(setOf("workouts", "runs", "sets", "routines", "exercises", "gyms"), counts.keys)
    }

    @Test
    fun pairedTokenOutlivesRestartUntilRevoked() {
        serve("first")
        assertEquals(200, get("/api/runs?token=first").first)
        serve("second")
        assertEquals(200, get("/api/runs?token=first").first)
        prefs.revokeAllTrustedCompanionTokens()
        assertEquals(401, get("/api/runs?token=first").first)
    }

    @Test
    fun listsFilterByDateAndText() = runBlocking {
        val march = repo.startSession(repo.saveLocation("Garage"))
        repo.updateSessionStartedAt(march.id, day("2025-03-01"))
        val april = repo.startSession(repo.saveLocation("Downtown"))
        repo.updateSessionStartedAt(april.id, day("2025-04-01"))
        repo.saveRunRecord(RunRecordEntity(title = "Easy", startedAt = day("2025-03-05")))
        val tempo = RunRecordEntity(title = "Tempo", startedAt = day("2025-03-06"))
        repo.saveRunRecord(tempo)
        serve("t")

        assertEquals(listOf(april.id, march.id), get("/api/sessions?token=t").second.ids("sessions"))
        assertEquals(listOf(march.id), get("/api/sessions?token=t&from=2025-03-01&to=2025-03-01").second.ids("sessions"))
        assertEquals(listOf(april.id), get("/api/sessions?token=t&q=down").second.ids("sessions"))
        assertEquals(listOf(tempo.id), get("/api/runs?token=t&q=tem").second.ids("runs"))
        assertEquals(400, get("/api/runs?token=t&from=March").first)
    }

    @Test
    fun promptRanksExercisesByUsage() = runBlocking {
        repo.createOrGetExercise("Arnold Press", ExerciseType.WEIGHTED)
        val squat = repo.createOrGetExercise("Zercher Squat", ExerciseType.WEIGHTED)
        repeat(2) {
            val session = repo.startSession(null)
            val entry = repo.addOrSelectExerciseInSession(session.id, squat.id)
            repo.logSet(session.id, entry.id, 95.0, 5, null, null, 90, null)
        }
        serve("t")
        val prompt = get("/api/prompt?token=t").second
        assertEquals("Zercher Squat", prompt.getValue("exercises").jsonArray.first().jsonPrimitive.content)
        assertTrue(prompt.getValue("prompt").jsonPrimitive.content.contains("Zercher Squat"))
    }
}
