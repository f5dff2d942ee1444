/*
 * Draws a route or a single location over Web Mercator raster tiles inside a rounded dark box,
 * with optional pan and pinch-zoom. The list of points and the measured box size give a fitted
 * center and base zoom. The user's pan and zoom deltas are added to that and split into an integer
 * tile zoom plus a fractional canvas scale. The keys of the visible tiles are worked out, and
 * missing ones are fetched through DarkTileRepository; each successful fetch bumps a counter that
 * makes the Canvas redraw. The Canvas repeats the same tile-range math, draws the cached tiles,
 * then the route line and markers, so fitting only starts once onSizeChanged has reported a
 * non-zero size.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

import kotlinx.coroutines.launch

/**
 * Caps both the fit search and the tile zoom. The float zoom can reach 18, where the tiles stay at
 * 16 and canvasScale = 2^(18-16) = 4 magnifies them.
 */
private const val MAX_TILE_ZOOM = 16
/**
 * World units per tile edge at every zoom, so the world is 2^z * 384 units wide; at zoom 10 that
 * is 1024 * 384 = 393216.
 */
private const val TILE_SIZE_PX = 384.0

/**
 * Maps longitude linearly across the world width: -180 gives 0 and +180 gives the full width; for
 * example, lon 0 at zoom 1 gives 0.5 * 2 * 384 = 384.
 */
private fun lonToWorldX(lon: Double, zoom: Int): Double =
    (lon + 180.0) / 360.0 * 2.0.pow(zoom) * TILE_SIZE_PX

/**
 * Mercator y grows southward, so a larger latitude gives a smaller y; lat 0 gives ln(0 + 1) = 0,
 * which is half the world height.
 */
private fun latToWorldY(lat: Double, zoom: Int): Double {
    // Clamps to the latitude at which the Mercator world is square; nearer the poles, tan and the
    // secant grow without bound.
    val clamped = lat.coerceIn(-85.0511, 85.0511)
    val latRad = Math.toRadians(clamped)
    return (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * 2.0.pow(zoom) * TILE_SIZE_PX
}

/**
 * Projects a point at the given zoom, takes it relative to the world center, multiplies by the
 * canvas scale and shifts it by half the canvas, so the center lands in the middle of the canvas.
 */
private fun toScreen(
    zoom: Int,
    centerX: Double,
    centerY: Double,
    scale: Float,
    halfWidth: Float,
    halfHeight: Float,
    p: RoutePoint
): Offset {
    val worldX = lonToWorldX(p.lon, zoom)
    val worldY = latToWorldY(p.lat, zoom)
    return Offset(
        halfWidth + ((worldX - centerX) * scale).toFloat(),
        halfHeight + ((worldY - centerY) * scale).toFloat()
    )
}

// Slight per-channel tone adjustment applied to every drawn tile.
private val DarkCanvasTileColorFilter: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0.84f, 0f, 0f, 0f, -4f,
            0f, 0.90f, 0f, 0f, -2f,
            0f, 0f, 1.04f, 0f, 4f,
            0f, 0f, 0f, 1f, 0f
        )
    )
)

@Composable
fun DarkRouteMap(
    points: List<RoutePoint>,
    modifier: Modifier = Modifier,
    point: RoutePoint? = null,
    interactive: Boolean = true,
    showAttribution: Boolean = true
) {
    val context = LocalContext.current
    // Stays IntSize.Zero until the first layout; the fit and the tile list stay empty until it
    // changes.
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    var tileTrigger by remember { mutableIntStateOf(0) }
    // Pan is kept in screen pixels, while the zoom delta is kept in zoom levels (log2 units),
    // clamped to ±4 by the gesture handler.
    var userPanOffset by remember { mutableStateOf(Offset.Zero) }
    var userZoomDelta by remember { mutableFloatStateOf(0f) }

    // A non-empty route wins, and point is used for fitting only when there is no route.
    val displayPoints = remember(points, point) {
        when {
            points.isNotEmpty() -> points
            point != null -> listOf(point)
            else -> emptyList()
        }
    }
    val hasPoints = displayPoints.isNotEmpty()

    // Falls back to (0, 0, 15) while there is nothing to fit or no size yet. A lone point is
    // centered at zoom 16. Otherwise the zoom is searched from 16 down to 10 for the first level
    // where the bounding box fits in 72% of the box. For example, in a 1000 px wide box (720 px
    // available), a span of 0.02° of longitude is about 1398 units at zoom 16 and 699 at zoom 15,
    // so 15 fits.
    val (rawMidLat, rawMidLon, baseZoom) = remember(displayPoints, mapSize) {
        if (displayPoints.isEmpty() || mapSize.width <= 0 || mapSize.height <= 0) {
            Triple(0.0, 0.0, 15)
        } else if (displayPoints.size == 1) {
            val p = displayPoints.first()
            Triple(p.lat, p.lon, MAX_TILE_ZOOM)
        } else {
            val minLat = displayPoints.minOf { it.lat }
            val maxLat = displayPoints.maxOf { it.lat }
            val minLon = displayPoints.minOf { it.lon }
            val maxLon = displayPoints.maxOf { it.lon }
            val midLat = (minLat + maxLat) / 2.0
            val midLon = (minLon + maxLon) / 2.0
            val availWidth = (mapSize.width * 0.72).coerceAtLeast(64.0)
            val availHeight = (mapSize.height * 0.72).coerceAtLeast(64.0)
            var zoom = MAX_TILE_ZOOM
            for (z in MAX_TILE_ZOOM downTo 10) {
                zoom = z
                // The floor of 1.0 keeps the width positive when every point shares one longitude.
                val w = (lonToWorldX(maxLon, z) - lonToWorldX(minLon, z)).coerceAtLeast(1.0)
                // minLat is the southern edge and so has the larger y, which makes this difference
                // non-negative.
                val h = (latToWorldY(minLat, z) - latToWorldY(maxLat, z)).coerceAtLeast(1.0)
                if (w <= availWidth && h <= availHeight) {
                    break
                }
            }
            // If nothing fits, the loop ends at 10, and the clamp then lifts it to 11, so very
            // wide routes can overflow the frame.
            Triple(midLat, midLon, zoom.coerceIn(11, MAX_TILE_ZOOM))
        }
    }

    val midLat = rawMidLat
    val midLon = rawMidLon

    val effectiveZoomFloat = (baseZoom + userZoomDelta).coerceIn(10f, 18f)
    // Rounds to the nearest level: an effective zoom of 14.4 gives tile zoom 14, and 14.6 gives
    // 15.
    val tileZoom = effectiveZoomFloat.roundToInt().coerceIn(10, MAX_TILE_ZOOM)
    // Covers the fractional remainder: 14.4 gives 2^0.4 ≈ 1.32, 14.6 gives 2^-0.4 ≈ 0.76, and 17.5
    // (tiles held at 16) gives 2^1.5 ≈ 2.83.
    val canvasScale = 2.0.pow((effectiveZoomFloat - tileZoom).toDouble()).toFloat()
    val panOffset = userPanOffset

    // Is recomputed on every pan step; any change to this list restarts the fetch effect below.
    val visibleTiles = remember(hasPoints, midLat, midLon, tileZoom, canvasScale, mapSize, panOffset) {
        if (!hasPoints || mapSize.width <= 0 || mapSize.height <= 0) return@remember emptyList()
        // The screen-pixel pan is divided by the scale to get world units, and it is subtracted
        // because dragging content right moves the view center left.
        val centerWorldX = lonToWorldX(midLon, tileZoom) - panOffset.x / canvasScale
        val centerWorldY = latToWorldY(midLat, tileZoom) - panOffset.y / canvasScale
        val halfWorldWidth = mapSize.width / 2.0 / canvasScale
        val halfWorldHeight = mapSize.height / 2.0 / canvasScale
        // Floor and ceil round outward, so partly visible edge tiles are included.
        val minCol = floor((centerWorldX - halfWorldWidth) / TILE_SIZE_PX).toInt()
        val maxCol = ceil((centerWorldX + halfWorldWidth) / TILE_SIZE_PX).toInt()
        val minRow = floor((centerWorldY - halfWorldHeight) / TILE_SIZE_PX).toInt()
        val maxRow = ceil((centerWorldY + halfWorldHeight) / TILE_SIZE_PX).toInt()
        // Tile indices at this zoom run from 0 to 2^z - 1.
        val maxTile = (1 shl tileZoom) - 1
        (minCol..maxCol).flatMap { col ->
            (minRow..maxRow).mapNotNull { row ->
                if (row !in 0..maxTile) return@mapNotNull null
                // Columns wrap around the globe with a double modulo, so col -1 at zoom 10 becomes
                // ((-1 % 1024) + 1024) % 1024 = 1023; rows do not wrap and are dropped above.
                TileKey(tileZoom, ((col % (maxTile + 1)) + (maxTile + 1)) % (maxTile + 1), row)
            }
        }
    }

    // A key change cancels the previous effect together with its child launches. Each tile missing
    // from memory is fetched in its own child coroutine, and a non-null result bumps tileTrigger.
    LaunchedEffect(visibleTiles) {
        visibleTiles.forEach { key ->
            if (DarkTileRepository.getFromMemory(key) == null) {
                launch {
                    val bmp = DarkTileRepository.fetchTile(context, key)
                    if (bmp != null) tileTrigger++
                }
            }
        }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(BgDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .onSizeChanged { mapSize = it }
            .then(
                if (interactive) Modifier.pointerInput(Unit) {
                    // pan is in pixels and zoom is a multiplicative factor per event; log2 turns a
                    // pinch factor of 2 into +1 zoom level.
                    detectTransformGestures { _, pan, zoom, _ ->
                        userPanOffset += pan
                        // Skips pure pans, whose zoom factor is exactly 1.
                        if (zoom != 1f) {
                            userZoomDelta = (userZoomDelta + log2(zoom.toDouble()).toFloat())
                                .coerceIn(-4f, 4f)
                        }
                    }
                } else Modifier
            )
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading tileTrigger makes the canvas redraw when a tile finishes loading.
            if (tileTrigger < 0) return@Canvas
            val po = userPanOffset
            // Repeats the center math of visibleTiles so that the drawn tiles line up with the
            // fetched ones.
            val mapCenterX = lonToWorldX(midLon, tileZoom) - po.x / canvasScale
            val mapCenterY = latToWorldY(midLat, tileZoom) - po.y / canvasScale
            val halfWidth = size.width / 2f
            val halfHeight = size.height / 2f

            // Subtle grid
            val gridStep = 48f
            // Starts at halfWidth % step so that one grid line passes through the center; the grid
            // is tied to the screen and does not follow pan.
            var gx = halfWidth % gridStep
            while (gx < size.width) {
                drawLine(SurfaceOutline.copy(alpha = 0.25f), Offset(gx, 0f), Offset(gx, size.height), strokeWidth = 1f); gx += gridStep
            }
            var gy = halfHeight % gridStep
            while (gy < size.height) {
                drawLine(SurfaceOutline.copy(alpha = 0.25f), Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f); gy += gridStep
            }

            // Without points, only the background grid is drawn.
            if (!hasPoints) return@Canvas

            // Tiles
            val tileScreenSize = (TILE_SIZE_PX * canvasScale).roundToInt().coerceAtLeast(1)
            val maxTile = (1 shl tileZoom) - 1
            val halfWorldWidth = (halfWidth / canvasScale).toDouble()
            val halfWorldHeight = (halfHeight / canvasScale).toDouble()
            val minCol = floor((mapCenterX - halfWorldWidth) / TILE_SIZE_PX).toInt()
            val maxCol = ceil((mapCenterX + halfWorldWidth) / TILE_SIZE_PX).toInt()
            val minRow = floor((mapCenterY - halfWorldHeight) / TILE_SIZE_PX).toInt()
            val maxRow = ceil((mapCenterY + halfWorldHeight) / TILE_SIZE_PX).toInt()
            for (col in minCol..maxCol) for (row in minRow..maxRow) {
                if (row !in 0..maxTile) continue
                val wrappedCol = ((col % (maxTile + 1)) + (maxTile + 1)) % (maxTile + 1)
                // Tiles not yet in memory are skipped and appear on the redraw that follows their
                // fetch.
                val bmp = DarkTileRepository.getFromMemory(TileKey(tileZoom, wrappedCol, row)) ?: continue
                // Uses the unwrapped column, so a wrapped copy of a tile is placed at its own
                // screen position.
                val tileX = halfWidth + ((col * TILE_SIZE_PX - mapCenterX) * canvasScale).toFloat()
                val tileY = halfHeight + ((row * TILE_SIZE_PX - mapCenterY) * canvasScale).toFloat()
                // Draws one pixel oversize so that rounding leaves no seams between neighbouring
                // tiles.
                drawImage(bmp, dstOffset = IntOffset(tileX.roundToInt(), tileY.roundToInt()),
                    dstSize = IntSize(tileScreenSize + 1, tileScreenSize + 1),
                    colorFilter = DarkCanvasTileColorFilter)
            }

            // Route
            if (points.size >= 2) {
                // Built from points rather than displayPoints; this branch needs at least two
                // route points.
                val path = Path()
                val first = toScreen(tileZoom, mapCenterX, mapCenterY, canvasScale, halfWidth, halfHeight, points.first())
                path.moveTo(first.x, first.y)
                for (i in 1 until points.size) {
                    val s = toScreen(tileZoom, mapCenterX, mapCenterY, canvasScale, halfWidth, halfHeight, points[i])
                    path.lineTo(s.x, s.y)
                }
                // A wide translucent halo is drawn first, then the solid line on top of it.
                drawPath(path, AccentEmerald.copy(alpha = 0.30f), style = Stroke(width = 14f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(path, AccentEmerald, style = Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round))

                val startOffset = toScreen(tileZoom, mapCenterX, mapCenterY, canvasScale, halfWidth, halfHeight, points.first())
                drawCircle(BgDark, radius = 9f, center = startOffset)
                drawCircle(AccentEmerald, radius = 6f, center = startOffset)

                val endOffset = toScreen(tileZoom, mapCenterX, mapCenterY, canvasScale, halfWidth, halfHeight, points.last())
                // When point is given, the route end at points.last() gets the blue location style
                // instead of the coral finish dot; point's own coordinates are not used here.
                if (point != null) {
                    drawCircle(AccentBlue.copy(alpha = 0.28f), radius = 16f, center = endOffset)
                    drawCircle(Color.White, radius = 8f, center = endOffset)
                    drawCircle(AccentBlue, radius = 5.5f, center = endOffset)
                } else {
                    drawCircle(BgDark, radius = 9f, center = endOffset)
                    drawCircle(DangerCoral, radius = 6f, center = endOffset)
                }
            } else {
                (point ?: points.firstOrNull())?.let {
                    // Draws one blue marker at point, or at the only route point when point is
                    // null.
                    val offset = toScreen(tileZoom, mapCenterX, mapCenterY, canvasScale, halfWidth, halfHeight, it)
                    drawCircle(AccentBlue.copy(alpha = 0.28f), radius = 18f, center = offset)
                    drawCircle(Color.White, radius = 8f, center = offset)
                    drawCircle(AccentBlue, radius = 5.5f, center = offset)
                }
            }
        }

        // Recenter button
        if (interactive && (panOffset != Offset.Zero || userZoomDelta != 0f)) {
            // Shown only after the user has panned or zoomed; clearing both returns to the fitted
            // view.
            IconButton(
                onClick = { userPanOffset = Offset.Zero; userZoomDelta = 0f },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SurfaceDark.copy(alpha = 0.85f))
                    .border(1.dp, SurfaceOutline, RoundedCornerShape(10.dp))
            ) {
                Icon(
                    Icons.Default.MyLocation, contentDescription = "Ripristina vista",
                    modifier = Modifier.size(16.dp), tint = TextPrimary
                )
            }
        }

        if (showAttribution) {
            // Credits the tile imagery source in the bottom-right corner.
            Text(
                text = "\u00a9 Esri",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary.copy(alpha = 0.7f),
                fontSize = 9.sp
            )
        }
    }
}
