package com.exercise.setlog.testing

/** Kept for the tests that call it by this name: resetDatabaseSingleton waits for the seeding. */
fun awaitSeedingThenResetDatabase() = resetDatabaseSingleton()
