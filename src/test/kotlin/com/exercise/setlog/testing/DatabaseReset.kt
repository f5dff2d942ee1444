package com.exercise.setlog.testing

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.db.StarterExercises
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * SetLogDatabase keeps its instance in a static field, which outlives the files that Robolectric
 * deletes between tests: clear the field so the next test opens its own database. The old one is
 * not closed: closing it while Room's invalidation tracker still works on it can deadlock. Under
 * SetLogApp, its background seeding is waited for first, or it would reopen the database after
 * the reset for the next test to find.
 */
fun resetDatabaseSingleton() {
    (ApplicationProvider.getApplicationContext<android.content.Context>() as? SetLogApp)?.let { app ->
        val expected = StarterExercises.buildEntities().size
        runBlocking { withTimeout(10_000) { while (app.repository.getAllExercises().size < expected) delay(20) } }
    }
    val field = SetLogDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    field.set(null, null)
    // The activity's default view model factory keeps the first test's application in a static
    // field, and the next test's view model would use that application's database: clear it too.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
