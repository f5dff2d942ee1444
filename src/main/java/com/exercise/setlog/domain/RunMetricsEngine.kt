/*
 * Converts GPS route points into stored JSON, thumbnail geometry, run summaries, chart samples and
 * display strings. Route and split lists are serialized with one lenient Json instance, and decode
 * failures collapse to empty lists, so bad stored text never throws. computeFromRoute sorts points
 * by time and drops speed outliers. It then smooths altitude and walks the segments once to build
 * distance, moving time, climb with a dead band, and per-mile splits. Thumbnails are normalized
 * into a unit square and memoized by run and JSON fingerprint in a shared concurrent map, so
 * repeated rendering skips decoding.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunSplit
import com.exercise.setlog.location.LocationInferenceHelper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object RunMetricsEngine {

    /**
     * Unknown keys are skipped, so JSON holding fields that RoutePoint or RunSplit lack still
     * decodes instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encodeRoute(points: List<RoutePoint>): String = json.encodeToString(points)

    /**
     * Blank text and the literal empty array return early without parsing. Any other text that
     * fails to parse also yields an empty list, so corrupt data looks the same as no route.
     */
    fun decodeRoute(raw: String): List<RoutePoint> =
        if (raw.isBlank() || raw == "[]") emptyList()
        else runCatching { json.decodeFromString<List<RoutePoint>>(raw) }.getOrDefault(emptyList())

    /**
     * Every route too short to draw gets this same zero-length array.
     */
    private val EMPTY_ROUTE_PREVIEW = FloatArray(0)

    /**
     * Returns interleaved x,y pairs in 0..1. Both axes use the scale of the larger span, so the
     * route keeps its shape and is centred along the shorter axis. Latitude and longitude are
     * treated as flat, equal units.
     */
    fun normalizeRouteForThumbnail(routePoints: List<RoutePoint>, maxPoints: Int = 48): FloatArray {
        if (routePoints.size < 2) return EMPTY_ROUTE_PREVIEW
        var minLat = Double.POSITIVE_INFINITY
        var maxLat = Double.NEGATIVE_INFINITY
        var minLon = Double.POSITIVE_INFINITY
        var maxLon = Double.NEGATIVE_INFINITY
        for (i in routePoints.indices) {
            val p = routePoints[i]
            minLat = minOf(minLat, p.lat)
            maxLat = maxOf(maxLat, p.lat)
            minLon = minOf(minLon, p.lon)
            maxLon = maxOf(maxLon, p.lon)
        }
        // The 1e-5 floor keeps the scale finite when every point shares a latitude or a longitude,
        // such as a straight north-south route.
        val latSpan = (maxLat - minLat).coerceAtLeast(1e-5)
        val lonSpan = (maxLon - minLon).coerceAtLeast(1e-5)
        val scale = minOf(1.0 / lonSpan, 1.0 / latSpan)
        val offsetX = (1.0 - lonSpan * scale) / 2.0
        val offsetY = (1.0 - latSpan * scale) / 2.0
        // Keeps every step-th point plus both ends. With 200 points and maxPoints 48, step is 4,
        // giving indices 0,4,...,196,199, which is 51 points, so the output can slightly exceed
        // maxPoints.
        val step = (routePoints.size / maxPoints).coerceAtLeast(1)
        val indices = ArrayList<Int>(maxPoints + 2)
        indices.add(0)
        var i = step
        while (i < routePoints.lastIndex) {
            indices.add(i)
            i += step
        }
        indices.add(routePoints.lastIndex)
        val out = FloatArray(indices.size * 2)
        for (k in indices.indices) {
            val p = routePoints[indices[k]]
            out[k * 2] = (offsetX + (p.lon - minLon) * scale).toFloat()
            // Latitude is subtracted from maxLat so north lands at y 0, the top of a screen-style
            // canvas.
            out[k * 2 + 1] = (offsetY + (maxLat - p.lat) * scale).toFloat()
        }
        return out
    }

    /**
     * Process-wide memo of thumbnail arrays, read and written from any thread. The same array
     * instance is returned to every caller that hits a key.
     */
    private val thumbnailRouteCache = ConcurrentHashMap<String, FloatArray>()

    fun extractThumbnailRouteCached(
        runId: String,
        rawRouteJson: String,
        maxPoints: Int = 48,
    ): FloatArray {
        if (rawRouteJson.isBlank() || rawRouteJson == "[]") return EMPTY_ROUTE_PREVIEW
        // JSON length and hashCode are part of the key, so an edited route for the same run gets a
        // new entry.
        val cacheKey = "$runId:${rawRouteJson.length}:${rawRouteJson.hashCode()}"
        thumbnailRouteCache[cacheKey]?.let { return it }
        // Rather than evicting single entries, the whole map is emptied once it holds more than
        // 512 previews, which bounds memory at the cost of recomputing every preview.
        if (thumbnailRouteCache.size > 512) thumbnailRouteCache.clear()
        val preview = normalizeRouteForThumbnail(decodeRoute(rawRouteJson), maxPoints)
        thumbnailRouteCache[cacheKey] = preview
        return preview
    }

    fun encodeSplits(splits: List<RunSplit>): String = json.encodeToString(splits)

    fun decodeSplits(raw: String): List<RunSplit> =
        if (raw.isBlank() || raw == "[]") emptyList()
        else runCatching { json.decodeFromString<List<RunSplit>>(raw) }.getOrDefault(emptyList())

    /**
     * Altitude must move at least this far from the last reference level before it counts, so GPS
     * jitter within 1.5 m adds no gain or loss.
     */
    private const val ELEVATION_HYSTERESIS_METERS = 1.5

    /**
     * Both early exits report zero distance and use the fallback duration as moving time, or 0
     * when none is given.
     */
    fun computeFromRoute(
        rawPoints: List<RoutePoint>,
        fallbackDurationSeconds: Int? = null,
    ): ComputedRunSummary {
        if (rawPoints.size < 2) {
            return ComputedRunSummary(
                distanceMiles = 0.0,
                movingDurationSeconds = fallbackDurationSeconds ?: 0,
                elevationGainFeet = 0.0,
                elevationLossFeet = 0.0,
                splits = emptyList(),
            )
        }

        // Sorting lets input arrive in any order, because the outlier filter and the segment walk
        // both assume rising timestamps.
        val sorted = rawPoints.sortedBy { it.timestampMs }
        // Drop points implying an implausible speed from the last kept point.
        val cleaned = mutableListOf(sorted.first())
        for (i in 1 until sorted.size) {
            val last = cleaned.last()
            val candidate = sorted[i]
            // Speed is measured against the last kept point, not the previous raw one, so after a
            // jump later points stay rejected until the track returns near the kept position or
            // enough time passes. The 1 ms floor avoids dividing by zero, so equal timestamps
            // reject any move over 12 mm.
            val dtSec = ((candidate.timestampMs - last.timestampMs) / 1000.0).coerceAtLeast(0.001)
            val distM = LocationInferenceHelper.haversineMeters(last.lat, last.lon, candidate.lat, candidate.lon)
            if (distM / dtSec <= MAX_REASONABLE_SPEED_MPS) {
                cleaned.add(candidate)
            }
        }
        // Reached when every point after the first was rejected as too fast.
        if (cleaned.size < 2) {
            return ComputedRunSummary(
                distanceMiles = 0.0,
                movingDurationSeconds = fallbackDurationSeconds ?: 0,
                elevationGainFeet = 0.0,
                elevationLossFeet = 0.0,
                splits = emptyList(),
            )
        }

        // Three-point moving average of altitude; null where no neighbour has altitude.
        val smoothedAlt = cleaned.indices.map { i ->
            val window = listOfNotNull(
                cleaned.getOrNull(i - 1)?.altitudeMeters,
                cleaned[i].altitudeMeters,
                cleaned.getOrNull(i + 1)?.altitudeMeters,
            )
            // Edge points average two values, and a missing altitude drops out of the window:
            // neighbours 100 and 104 with a null middle give 102.
            if (window.isNotEmpty()) window.average() else null
        }
        val splits = mutableListOf<RunSplit>()

        var totalDistM = 0.0
        var activeMovingMs = 0L
        var gainM = 0.0
        var lossM = 0.0
        var splitIndex = 1
        var mileBoundary = METERS_PER_MILE
        var splitStartTimeMs = cleaned.first().timestampMs
        var splitStartAlt = smoothedAlt.first()

        // Reference level for the hysteresis. It starts at the first known smoothed altitude and
        // moves only past the threshold, so slow drift accumulates. From 100 m, readings 101 and
        // 101.4 add nothing, then 101.6 adds 1.6 m and becomes the new reference.
        var lastStoppedAlt = smoothedAlt.firstOrNull { it != null }

        for (i in 1 until cleaned.size) {
            val prev = cleaned[i - 1]
            val cur = cleaned[i]
            val segM =
                LocationInferenceHelper.haversineMeters(prev.lat, prev.lon, cur.lat, cur.lon)
            val dtMs = (cur.timestampMs - prev.timestampMs).coerceAtLeast(0L)
            // A gap over 15 s covering under 10 m counts as a pause. Its time is left out of
            // moving time, but its distance is still added.
            val isStopped = dtMs > 15_000L && segM < 10.0
            if (!isStopped) {
                activeMovingMs += dtMs
            }
            totalDistM += segM

            val curAlt = smoothedAlt[i]
            if (curAlt != null) {
                val base = lastStoppedAlt
                if (base != null) {
                    val deltaAlt = curAlt - base
                    if (deltaAlt >= ELEVATION_HYSTERESIS_METERS) {
                        gainM += deltaAlt
                        lastStoppedAlt = curAlt
                    } else if (deltaAlt <= -ELEVATION_HYSTERESIS_METERS) {
                        lossM += abs(deltaAlt)
                        lastStoppedAlt = curAlt
                    }
                } else {
                    lastStoppedAlt = curAlt
                }
            }

            // A loop rather than an if, so one long segment spanning several mile marks emits one
            // split per mark. The segM > 0 check keeps it from spinning when the segment adds no
            // distance.
            while (totalDistM >= mileBoundary && segM > 0.0) {
                // Share of this segment needed to reach the mark. With 1600 m before it and a 20 m
                // segment, (1609.344 - 1600) / 20 ≈ 0.467, so the split ends 46.7% of the way
                // through in both time and altitude.
                val fraction = ((mileBoundary - (totalDistM - segM)) / segM).coerceIn(0.0, 1.0)
                val splitEndTimeMs = prev.timestampMs + (dtMs * fraction).toLong()
                val prevAlt = smoothedAlt[i - 1]
                val splitEndAlt = if (prevAlt != null && curAlt != null) {
                    prevAlt + (curAlt - prevAlt) * fraction
                } else curAlt ?: prevAlt

                // Full splits are recorded as exactly 1.0 mile, with duration floored at 1 second
                // and elevation change 0 when either end lacks altitude.
                splits.add(
                    RunSplit(
                        splitIndex = splitIndex,
                        distanceMiles = 1.0,
                        durationSeconds = ((splitEndTimeMs - splitStartTimeMs) / 1_000L).toInt()
                            .coerceAtLeast(1),
                        elevationDeltaFeet = if (splitStartAlt != null && splitEndAlt != null) {
                            (splitEndAlt - splitStartAlt) * FEET_PER_METER
                        } else 0.0,
                    ),
                )
                splitIndex++
                mileBoundary += METERS_PER_MILE
                // The interpolated end becomes the next split's start, so split times and
                // elevation deltas chain without gaps.
                splitStartAlt = splitEndAlt
                splitStartTimeMs = splitEndTimeMs
            }
        }

        // Distance past the last full mile. A tail under 0.05 mi (about 80 m) is dropped;
        // otherwise it becomes a final split rounded to hundredths.
        val remainingMiles = (totalDistM - (splitIndex - 1) * METERS_PER_MILE) / METERS_PER_MILE
        if (remainingMiles >= 0.05) {
            val endTimeMs = cleaned.last().timestampMs
            val endAlt = smoothedAlt.last()
            splits.add(
                RunSplit(
                    splitIndex = splitIndex,
                    distanceMiles = (remainingMiles * 100.0).roundToInt() / 100.0,
                    durationSeconds = ((endTimeMs - splitStartTimeMs) / 1_000L).toInt().coerceAtLeast(1),
                    elevationDeltaFeet = if (splitStartAlt != null && endAlt != null) {
                        (endAlt - splitStartAlt) * FEET_PER_METER
                    } else 0.0,
                ),
            )
        }

        // Falls back when moving time rounds down to zero seconds, such as when every segment was
        // a pause.
        val durationSec = (activeMovingMs / 1_000L).toInt().takeIf { it > 0 }
            ?: (fallbackDurationSeconds ?: 0)

        // Distance is rounded to hundredths of a mile, while gain and loss are converted but left
        // unrounded.
        return ComputedRunSummary(
            distanceMiles = (totalDistM / METERS_PER_MILE * 100.0).roundToInt() / 100.0,
            movingDurationSeconds = durationSec,
            elevationGainFeet = gainM * FEET_PER_METER,
            elevationLossFeet = lossM * FEET_PER_METER,
            splits = splits,
        )
    }

    /**
     * Unlike computeFromRoute, no points are removed here: a segment faster than 12 m/s still
     * advances time but adds no distance. A sample is taken every step points and at the last
     * point, and the first sample has no pace.
     */
    fun buildChartSamples(rawPoints: List<RoutePoint>, maxBuckets: Int = 55): List<ChartSample> {
        if (rawPoints.size < 2) return emptyList()
        val sorted = rawPoints.sortedBy { it.timestampMs }
        val step = (sorted.size / maxBuckets).coerceAtLeast(1)
        val samples = mutableListOf<ChartSample>()
        var cumDist = 0.0
        var prevCumDist = 0.0
        var prevTimestampMs = sorted.first().timestampMs
        samples.add(ChartSample(0.0, sorted.first().altitudeMeters?.times(FEET_PER_METER), null))

        for (i in 1 until sorted.size) {
            val a = sorted[i - 1]
            val b = sorted[i]
            val segM = LocationInferenceHelper.haversineMeters(a.lat, a.lon, b.lat, b.lon)
            val speedMps = segM / ((b.timestampMs - a.timestampMs) / 1000.0).coerceAtLeast(0.001)
            if (speedMps <= MAX_REASONABLE_SPEED_MPS) cumDist += segM

            if (i % step == 0 || i == sorted.lastIndex) {
                val segDist = cumDist - prevCumDist
                val segDuration = (b.timestampMs - prevTimestampMs) / 1000.0
                // Pace needs more than 10 m and more than 1 s since the previous sample. It is
                // clamped to 240..1800 s per mile, which is 4:00 to 30:00 /mi.
                val paceSecPerMile = if (segDist > 10.0 && segDuration > 1.0) {
                    val segMiles = segDist / METERS_PER_MILE
                    (segDuration / segMiles).coerceIn(240.0, 1800.0)
                } else null

                samples.add(
                    ChartSample(
                        distanceMiles = cumDist / METERS_PER_MILE,
                        elevationFeet = b.altitudeMeters?.times(FEET_PER_METER),
                        paceSecondsPerMile = paceSecPerMile,
                    ),
                )
                prevCumDist = cumDist
                prevTimestampMs = b.timestampMs
            }
        }
        return samples
    }

    /** 1% treadmill incline ≈ 1 ft rise per 100 ft run. */
    fun virtualTreadmillElevationFeet(
        distanceMiles: Double,
        avgInclinePercent: Double?,
    ): Double {
        if (avgInclinePercent == null || avgInclinePercent <= 0.0 || distanceMiles <= 0.0) return 0.0
        // Converts miles to feet and applies the grade: 2 mi at 3% gives 2 × 0.03 × 5280 = 316.8
        // ft.
        return distanceMiles * (avgInclinePercent / 100.0) * 5280.0
    }

    fun formatPace(distanceMiles: Double, durationSeconds: Int): String {
        if (distanceMiles <= 0.01 || durationSeconds <= 0) return "—"
        // Pace is capped at 3599 s, shown as 59:59 /mi, so it never gains an hour field. Distances
        // up to 0.01 mi show a dash.
        return formatPaceSeconds((durationSeconds / distanceMiles).roundToInt().coerceAtMost(3_599))
    }

    fun formatPaceSeconds(secPerMi: Int): String {
        val m = secPerMi / 60
        val s = secPerMi % 60
        // 475 seconds formats as 7:55 /mi. Locale.US keeps ASCII digits whatever the device
        // locale.
        return "%d:%02d /mi".format(Locale.US, m, s)
    }

    fun formatSpeedMph(distanceMiles: Double, durationSeconds: Int): String {
        if (distanceMiles <= 0.01 || durationSeconds <= 0) return "—"
        val mph = distanceMiles / (durationSeconds / 3600.0)
        // 3.1 miles in 1800 s gives 3.1 / 0.5 = 6.2 mph.
        return "%.1f mph".format(Locale.US, mph)
    }

    fun formatDuration(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when nonzero: 3725 s gives 1:02:05 and 125 s gives 2:05. Negative
        // input shows 0:00.
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%d:%02d".format(Locale.US, m, sec)
    }

    const val METERS_PER_MILE = 1609.344
    const val FEET_PER_METER = 3.28084
    /**
     * About 43 km/h, the ceiling used by both the outlier filter and the chart distance.
     */
    private const val MAX_REASONABLE_SPEED_MPS = 12.0
}
