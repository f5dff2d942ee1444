package com.exercise.setlog.testing

import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.db.StarterExercises
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * SetLogApp seeds the database in the background when it starts. A test that ends before that
 * finishes would leave the seeding to reopen the database after resetDatabaseSingleton, for the
 * next test to find: wait for the starter exercises, then reset.
 */
fun awaitSeedingThenResetDatabase() {
    val app = ApplicationProvider.getApplicationContext<SetLogApp>()
    val expected = StarterExercises.buildEntities().size
    runBlocking { withTimeout(10_000) { while (app.repository.getAllExercises().size < expected) delay(20) } }
    resetDatabaseSingleton()
}
