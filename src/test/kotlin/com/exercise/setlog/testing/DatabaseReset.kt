package com.exercise.setlog.testing

import com.exercise.setlog.data.db.SetLogDatabase

/**
 * SetLogDatabase keeps its instance in a static field, which outlives the files that Robolectric
 * deletes between tests: close it and clear the field so the next test opens its own database.
 */
fun resetDatabaseSingleton() {
    val field = SetLogDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as SetLogDatabase?)?.close()
    field.set(null, null)
}
