/*
 * Holds one shared composable lambda that draws the map re-center icon at 18 dp in AccentEmerald.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.AccentEmerald

internal object ComposableSingletonsDarkRouteMapKt {
    /**
     * This icon has no text beside it, so its contentDescription is the only label accessibility
     * services announce. The plain () -> Unit type fits slots that take no RowScope.
     */
    internal val recenterMapIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MyLocation, contentDescription = "Re-center map", modifier = Modifier.size(18.dp), tint = AccentEmerald) }
}
