/*
 * Holds a label and a URL string as an immutable value that compares by content.
 */
package com.exercise.setlog.companion

data class DesktopCompanionEndpoint(
    val label: String,
    val url: String
)
