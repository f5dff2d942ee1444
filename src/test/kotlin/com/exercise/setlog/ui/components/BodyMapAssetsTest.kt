/*
 * Checks the parsed body-map parts behind the tappable map and the mini-map bitmap cache: that
 * each muscle group can be tapped, that a point resolves to the right part, and that renders are
 * shared by heat bucket and size.
 */
package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.MuscleGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BodyMapAssetsTest {
    @Test
    fun everyMuscleHasATappablePart() {
        val parts = ParsedBodyAssets.frontParts + ParsedBodyAssets.backParts
        // mapNotNull drops parts with no primary muscle; set equality then needs each MuscleGroup
        // on at least one part.
        assertEquals(MuscleGroup.entries.toSet(), parts.mapNotNull { it.primaryMuscle }.toSet())
        parts.forEach { assertTrue(it.androidPaths.isNotEmpty() && it.hitRegions.size == it.androidPaths.size) }
        // The map's tap test: the topmost part whose region holds the point (front quads at 290,980).
        val hit = ParsedBodyAssets.frontParts.lastOrNull { p -> p.hitRegions.any { it.contains(290, 980) } }
        assertEquals(MuscleGroup.QUADS, hit?.primaryMuscle)
    }

    @Test
    fun miniMapsShareABitmapPerHeatBucketAndSize() {
        val chest = MiniBodyMapBitmapCache.getOrRender(mapOf(MuscleGroup.CHEST to 0.6f), 96)
        assertSame(chest, MiniBodyMapBitmapCache.getOrRender(mapOf(MuscleGroup.CHEST to 0.55f), 96))
        assertNotSame(chest, MiniBodyMapBitmapCache.getOrRender(mapOf(MuscleGroup.CHEST to 0.9f), 96))
        // Sizes below 64 px render at 64; any visible heat counts at least as bucket 1.
        val small = MiniBodyMapBitmapCache.getOrRender(emptyMap(), 10)
        assertEquals(64, small.width)
        // An empty map at 10 px and at 64 px both come out as 64 px, so they share one bitmap.
        assertSame(small, MiniBodyMapBitmapCache.getOrRender(emptyMap(), 64))
        assertEquals("96|0:1,", MiniBodyMapBitmapCache.cacheKey(mapOf(MuscleGroup.CHEST to 0.1f), 96))
    }
}
