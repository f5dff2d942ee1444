/*
 * Wraps route preview coordinates in a float array, marked @Immutable so Compose treats instances
 * as stable; EMPTY holds a zero-length array.
 */
package com.exercise.setlog.ui.viewmodel

import androidx.compose.runtime.Immutable

@Immutable
class RoutePreviewCoords(
    val coords: FloatArray
) {
    companion object {
        val EMPTY: RoutePreviewCoords = RoutePreviewCoords(FloatArray(0))
    }
}
