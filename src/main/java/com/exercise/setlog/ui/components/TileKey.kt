/*
 * Packs z, x and y into one key compared by value.
 */
package com.exercise.setlog.ui.components

internal data class TileKey(val z: Int, val x: Int, val y: Int)
