/*
 * Names the ways lifts can be sorted, each with its on-screen label.
 */
package com.exercise.setlog.ui.screens

internal enum class LiftSortMode(val label: String) {
    MOST_LOGGED("Most Logged"),
    GAINS("Biggest Gains"),
    RECENT("Recent"),
}
