/*
 * Turns a muscle-to-heat map into a small square body-map bitmap and keeps it in an LRU cache of
 * up to 128 entries. Heat is bucketed into five steps, and the key is built from size plus each
 * muscle's bucket, so similar maps share one bitmap. getOrRender checks the cache and then renders
 * under a lock, while prewarm pushes a batch through getOrRender ahead of use.
 */
package com.exercise.setlog.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.theme.AccentEmerald
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pre-rasterizes small body maps.
 * Uses quantized heat so many heat maps share one bitmap.
 */
object MiniBodyMapBitmapCache {
    private val cache = LruCache<String, ImageBitmap>(128)
    private val renderLock = Any()
    private val structuralFillArgb = StructuralFill.toArgb()
    private val outlineStrokeArgb = OutlineStrokeColor.copy(alpha = 0.65f).toArgb()
    private val inactiveFillArgb = MiniInactiveFill.toArgb()
    /**
     * The index is the heat bucket: 0 is the inactive fill, and step s blends MiniHeatLow toward
     * AccentEmerald by s/4, so step 4 is pure AccentEmerald.
     */
    private val heatPaletteArgb = IntArray(5) { step ->
        if (step == 0) inactiveFillArgb
        else lerp(MiniHeatLow, AccentEmerald, step / 4f).toArgb()
    }

    /** 0 = inactive; 1-4 = active heat buckets. */
    private fun quantize(heat: Float): Int {
        val normalized = heat.coerceIn(0f, 1f)
        // Heat up to 0.05 is inactive, and above that heat times four is rounded: 0.3 gives bucket
        // 1, 0.9 gives 3.6 and bucket 4, and 0.06 rounds to 0 but is lifted to 1.
        return if (normalized <= 0.05f) 0
        else (normalized * 4).roundToInt().coerceIn(1, 4)
    }

    fun cacheKey(muscleHeat: Map<MuscleGroup, Float>, sizePx: Int): String {
        if (muscleHeat.isEmpty()) return "$sizePx|empty"
        return buildString {
            append(sizePx)
            append('|')
            // Walking entries in declaration order keeps the key independent of the map's
            // iteration order. Muscles in bucket 0 are left out, so maps that differ only in
            // negligible heat share a key.
            for (group in MuscleGroup.entries) {
                val q = quantize(muscleHeat[group] ?: 0f)
                if (q > 0) {
                    append(group.ordinal)
                    append(':')
                    append(q)
                    append(',')
                }
            }
        }
    }

    fun getOrRender(
        muscleHeat: Map<MuscleGroup, Float>,
        sizePx: Int,
    ): ImageBitmap {
        // Size is clamped before the key is built, so requests for 40 and 64 pixels hit the same
        // 64-pixel entry.
        val clampedSize = sizePx.coerceIn(64, 192)
        val key = cacheKey(muscleHeat, clampedSize)
        cache[key]?.let { return it }
        synchronized(renderLock) {
            // Checked again inside the lock because another thread may have rendered this key
            // while this one waited. The lock also keeps renders one at a time.
            cache[key]?.let { return it }
            val bitmap = renderBitmap(muscleHeat, clampedSize)
            cache.put(key, bitmap)
            return bitmap
        }
    }

    fun prewarm(
        muscleHeats: List<Map<MuscleGroup, Float>>,
        sizePx: Int,
        maxDistinct: Int = 96,
    ) {
        val clampedSize = sizePx.coerceIn(64, 192)
        val seen = HashSet<String>()
        for (heat in muscleHeats) {
            val key = cacheKey(heat, clampedSize)
            // Keys already cached, or already seen in this batch, are skipped, so only distinct
            // new keys count toward maxDistinct.
            if (cache[key] != null) continue
            if (!seen.add(key)) continue
            getOrRender(heat, clampedSize)
            if (seen.size >= maxDistinct) break
        }
    }

    private fun renderBitmap(
        muscleHeat: Map<MuscleGroup, Float>,
        sizePx: Int,
    ): ImageBitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val contentSize = sizePx.toFloat()
        // Source artwork is laid out in a 1448 x 1448 box.
        val sx = contentSize / 1448f
        val sy = contentSize / 1448f
        val sourceScale = min(sx, sy)
        val offsetX = (contentSize - 1448f * sourceScale) / 2f
        val offsetY = (contentSize - 1448f * sourceScale) / 2f

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = outlineStrokeArgb
            strokeWidth = 10f
        }

        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(sourceScale, sourceScale)

        fillPaint.color = structuralFillArgb
        // Both outlines are filled before either is stroked, and the parts come after, so each
        // later layer paints over the earlier ones.
        canvas.drawPath(ParsedBodyAssets.frontOutlineAndroid, fillPaint)
        canvas.drawPath(ParsedBodyAssets.backOutlineAndroid, fillPaint)
        canvas.drawPath(ParsedBodyAssets.frontOutlineAndroid, strokePaint)
        canvas.drawPath(ParsedBodyAssets.backOutlineAndroid, strokePaint)

        drawParts(fillPaint, canvas, muscleHeat, ParsedBodyAssets.frontParts)
        drawParts(fillPaint, canvas, muscleHeat, ParsedBodyAssets.backParts)
        canvas.restore()

        bitmap.prepareToDraw()
        return bitmap.asImageBitmap()
    }

    private fun drawParts(
        fillPaint: Paint,
        canvas: android.graphics.Canvas,
        muscleHeat: Map<MuscleGroup, Float>,
        parts: List<ParsedSvgPart>,
    ) {
        parts.forEach { part ->
            val primaryHeat = part.primaryMuscle?.let { muscleHeat[it] } ?: 0f
            val secondaryHeat = part.secondaryAlias?.let { muscleHeat[it] } ?: 0f
            // A part takes the hotter of its primary muscle and its alias. Parts with no primary
            // muscle keep the structural fill whatever the heat.
            val heat = maxOf(primaryHeat, secondaryHeat)
            val heatStep = quantize(heat)
            fillPaint.color = if (part.primaryMuscle == null) {
                structuralFillArgb
            } else {
                heatPaletteArgb[heatStep]
            }
            for (path in part.androidPaths) {
                canvas.drawPath(path, fillPaint)
            }
        }
    }
}
