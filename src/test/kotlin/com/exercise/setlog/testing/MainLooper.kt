package com.exercise.setlog.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the view model resumes) until [done]; Room works on its own threads. */
fun awaitOnMainLooper(what: String, done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}
