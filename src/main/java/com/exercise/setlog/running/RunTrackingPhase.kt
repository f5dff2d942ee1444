package com.exercise.setlog.running

/** Phase of an active run. */
enum class RunTrackingPhase { IDLE, RUNNING, PAUSED }
