package com.exercise.setlog.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.db.StarterExercises
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.SetLogApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SetLogDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = resetDatabaseSingleton()

    @Test
    fun appSeedsStarterExercisesOnce() = runBlocking {
        // SetLogApp.onCreate seeds in the background while the view model seeds too, as at start;
        // later ensureSeeded calls add nothing.
        val repo = (context as SetLogApp).repository
        val expected = StarterExercises.buildEntities().size
        coroutineScope { repeat(2) { launch(Dispatchers.IO) { repo.ensureSeeded() } } }
        withTimeout(10_000) { while (repo.getAllExercises().size < expected) delay(20) }
        repo.ensureSeeded()
        val names = repo.getAllExercises().map { it.name }
        assertEquals(expected, names.size)
        assertEquals(names.size, names.toSet().size)
    }

    @Test
    fun loggedSetsReadBackWithEffectiveWeight() = runBlocking {
        val repo = WorkoutRepository(SetLogDatabase.getInstance(context))
        val gym = repo.saveLocation("Home Gym")
        val exercise = repo.createOrGetExercise("Cable Row", ExerciseType.WEIGHTED)
        repo.saveEquipmentProfile(exercise.id, gym.id, weightMultiplier = 2.0, weightOffsetLbs = 5.0)
        val session = repo.startSession(gym)
        val entry = repo.addOrSelectExerciseInSession(session.id, exercise.id)
        repo.logSet(session.id, entry.id, 50.0, 10, null, null, 90, null, completedAt = 1_000_000L)
        repo.logSet(session.id, entry.id, 60.0, 8, null, null, 90, 1_095_400L, completedAt = 1_120_000L)

        val details = repo.getSessionWithDetails(session.id)!!
        val sets = details.orderedExercises.single().orderedSets
        assertEquals(listOf(0, 1), sets.map { it.setIndex })
        assertEquals(listOf(105.0, 125.0), sets.map { it.effectiveWeightLbs })
        assertEquals(95, sets[0].actualRestSeconds)
        assertNull(repo.getActiveSession()?.finishedAt)
        repo.finishSession(session.id)
        assertNull(repo.getActiveSession())
    }

    /** A plain Application, so that no seeding opens the database before the version-1 file exists. */
    @Test
    @Config(application = android.app.Application::class)
    fun migratesVersionOneDatabaseToCurrent() = runBlocking {
        val file = context.getDatabasePath("setlog.db")
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V1_SCHEMA.forEach(db::execSQL)
            db.execSQL("INSERT INTO exercises VALUES ('e1','Lat Pulldown','','WEIGHTED',90,'',0,1,1)")
            db.execSQL("INSERT INTO locations VALUES ('l1','Old Gym',NULL,NULL,200.0,1,1)")
            db.execSQL("INSERT INTO equipment_profiles VALUES ('e1','l1',1.5,2.5,'[]',1)")
            db.execSQL("INSERT INTO workout_sessions VALUES ('s1','l1','Old Gym',10,20,20)")
            db.execSQL("INSERT INTO session_exercises VALUES ('x1','s1','e1',0,'',1)")
            db.execSQL("INSERT INTO set_entries VALUES ('t1','x1',0,100.0,150.0,8,NULL,NULL,NULL,15,NULL,NULL,15)")
            db.version = 1
        }
        val repo = WorkoutRepository(SetLogDatabase.getInstance(context))
        val session = repo.getSessionWithDetails("s1")!!
        assertEquals("Old Gym", session.session.locationNameSnapshot)
        assertEquals("", session.orderedExercises.single().orderedSets.single().note)
        val profile = repo.getAllEquipmentProfiles().single()
        assertEquals("" to 0.0, profile.machineName to profile.weightOffsetLbs)
        assertEquals(1.0, repo.getLocationById("l1")!!.defaultCableMultiplier, 0.0)
    }

    private companion object {
        /** The version-1 tables: the current ones less every column and table that a migration adds. */
        val V1_SCHEMA = listOf(
            "CREATE TABLE exercises (id TEXT NOT NULL, name TEXT NOT NULL, aliases TEXT NOT NULL, type TEXT NOT NULL, defaultRestSeconds INTEGER NOT NULL, pinnedCues TEXT NOT NULL, isCustom INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE locations (id TEXT NOT NULL, name TEXT NOT NULL, latitude REAL, longitude REAL, radiusMeters REAL NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE equipment_profiles (exerciseId TEXT NOT NULL, locationId TEXT NOT NULL, weightMultiplier REAL NOT NULL, weightStep REAL NOT NULL, settings TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(exerciseId, locationId))",
            "CREATE TABLE workout_sessions (id TEXT NOT NULL, locationId TEXT, locationNameSnapshot TEXT NOT NULL, startedAt INTEGER NOT NULL, finishedAt INTEGER, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE session_exercises (id TEXT NOT NULL, sessionId TEXT NOT NULL, exerciseId TEXT NOT NULL, sortOrder INTEGER NOT NULL, sessionNote TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE set_entries (id TEXT NOT NULL, sessionExerciseId TEXT NOT NULL, setIndex INTEGER NOT NULL, rawWeightLbs REAL, effectiveWeightLbs REAL, reps INTEGER, distanceMiles REAL, durationSeconds INTEGER, startedAt INTEGER, completedAt INTEGER NOT NULL, restTargetSeconds INTEGER, actualRestSeconds INTEGER, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
        )
    }
}
