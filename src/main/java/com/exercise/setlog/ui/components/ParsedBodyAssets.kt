/*
 * Turns the front and back outline path strings, and each muscle part's path strings, into Android
 * paths. From those it derives Compose paths for drawing. For parts that have a primary muscle, it
 * also derives clipped Regions for hit testing. Each value is built on first access and kept for
 * the life of the object.
 */
package com.exercise.setlog.ui.components

import android.graphics.Path as AndroidPath
import android.graphics.RectF
import android.graphics.Region
import androidx.compose.ui.graphics.Path as ComposePath
import androidx.compose.ui.graphics.asComposePath
import androidx.core.graphics.PathParser

/**
 * Lazily parses the anatomical SVG path data and caches the resulting Android and Compose paths.
 */
internal object ParsedBodyAssets {
    val frontOutlineAndroid by lazy {
        PathParser.createPathFromPathData(AnatomicalSvgPaths.FRONT_OUTLINE)
    }
    val backOutlineAndroid by lazy {
        PathParser.createPathFromPathData(AnatomicalSvgPaths.BACK_OUTLINE)
    }
    /**
     * This reuses the cached Android outline, so reading it on first access also triggers parsing
     * of the front outline.
     */
    val frontOutline by lazy { frontOutlineAndroid.asComposePath() }
    val backOutline by lazy { backOutlineAndroid.asComposePath() }

    val frontParts: List<ParsedSvgPart> by lazy { AnatomicalSvgPaths.FRONT_PARTS.map(::parsePart) }
    val backParts: List<ParsedSvgPart> by lazy { AnatomicalSvgPaths.BACK_PARTS.map(::parsePart) }

    private fun parsePart(raw: SvgMusclePart): ParsedSvgPart {
        val composePaths = mutableListOf<ComposePath>()
        val androidPaths = mutableListOf<AndroidPath>()
        val hitRegions = mutableListOf<Region>()
        raw.paths.forEach { d ->
            // Path data that fails to parse is skipped.
            runCatching { PathParser.createPathFromPathData(d) }.getOrNull()?.let { p ->
                androidPaths += p
                composePaths += p.asComposePath()
                // Only parts with a primary muscle get hit regions, so a part's hitRegions can be
                // empty while its paths are not.
                if (raw.primaryMuscle != null) {
                    val bounds = RectF()
                    p.computeBounds(bounds, true)
                    // The clip rectangle is the path's bounds, truncated to ints and widened by 2
                    // pixels per side; bounds of 10.7 to 50.2 give 8 to 52.
                    val region = Region(
                        bounds.left.toInt() - 2,
                        bounds.top.toInt() - 2,
                        bounds.right.toInt() + 2,
                        bounds.bottom.toInt() + 2,
                    )
                    hitRegions += Region().apply { setPath(p, region) }
                }
            }
        }
        return ParsedSvgPart(
            primaryMuscle = raw.primaryMuscle,
            secondaryAlias = raw.secondaryAlias,
            composePaths = composePaths,
            androidPaths = androidPaths,
            hitRegions = hitRegions,
        )
    }
}
