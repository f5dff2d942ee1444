/*
 * Immutable snapshot of the desktop companion's run status and connection details; the defaults
 * describe a stopped companion on port 8765.
 */
package com.exercise.setlog.companion

data class DesktopCompanionState(
    val isRunning: Boolean = false,
    val port: Int = 8765,
    val token: String = "",
    val endpoints: List<DesktopCompanionEndpoint> = emptyList(),
    val tailscaleOnly: Boolean = false,
    val error: String? = null
)
