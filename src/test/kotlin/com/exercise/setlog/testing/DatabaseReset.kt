package com.exercise.setlog.testing

import com.exercise.setlog.data.db.SetLogDatabase

/**
 * SetLogDatabase keeps its instance in a static field, which outlives the files that Robolectric
 * deletes between tests: clear the field so the next test opens its own database. The old one is
 * not closed: closing it while Room's invalidation tracker still works on it can deadlock.
 */
fun resetDatabaseSingleton() {
    val field = SetLogDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    field.set(null, null)
}
