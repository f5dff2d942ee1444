/*
 * Turns GPX text into one outdoor run record by streaming it through an XML pull parser in a
 * single pass. A stack of open element names tells startTag which parent a tag sits under, so
 * names, times and elevations are read only in the right place. Point fields build up between a
 * trkpt start and its end, and endTag keeps or drops the finished point. The kept points are then
 * sorted by time and passed to RunMetricsEngine for distance, moving time, splits and elevation,
 * and the results are packed into a RunRecordEntity. Blank input, any exception, or fewer than two
 * valid points gives null.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunRecordEntity
import java.io.StringReader
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object GpxParser {
    fun parse(rawGpx: String, fallbackTitle: String = "Outdoor Run"): RunRecordEntity? {
        // Strips a leading byte order mark before trimming, so a file saved with one still starts
        // at its XML declaration.
        val xml = rawGpx.removePrefix("\uFEFF").trim()
        if (xml.isEmpty()) return null

        // Any exception thrown while parsing or building the record is caught here, and getOrNull
        // turns it into a null result.
        return runCatching {
            val factory = XmlPullParserFactory.newInstance()
            // With namespace handling off, tag names keep their prefixes; localTagName removes
            // them.
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))

            // Holds only elements whose text was not consumed, so its last entry is the direct
            // parent of the tag being started.
            val stack = ArrayDeque<String>()
            val points = mutableListOf<RoutePoint>()
            val heartRates = mutableListOf<Int>()
            var trackName: String? = null
            var metadataName: String? = null

            var activePointLat: Double? = null
            var activePointLon: Double? = null
            var activePointTime: Long? = null
            var activePointElevation: Double? = null
            var inPoint = false

            // Read once, so untimed points chain from one fixed base instead of each reading the
            // clock.
            val fallbackClock = System.currentTimeMillis()
            var lastPointTime: Long? = null
            var event = parser.eventType

            // Returns true when the element's text was consumed, so it is not pushed onto the stack.
            fun startTag(name: String): Boolean {
                // After nextText the parser sits on that element's END_TAG, and the loop's next()
                // moves past it, so no endTag or pop happens for it; pushing it would leave the
                // stack unbalanced.
                when (name) {
                    "name" -> {
                        val parent = stack.lastOrNull()
                        // Only the first non-blank name directly under trk or metadata is kept;
                        // any later name falls through and is pushed like an ordinary element.
                        if (parent == "trk" && trackName.isNullOrBlank()) {
                            trackName = parser.nextText().trim().ifEmpty { null }
                            return true
                        }
                        if (parent == "metadata" && metadataName.isNullOrBlank()) {
                            metadataName = parser.nextText().trim().ifEmpty { null }
                            return true
                        }
                    }

                    "trkpt" -> {
                        // Missing or unparseable coordinates become null, and endTag then drops
                        // the point.
                        activePointLat = parser.getAttributeValue(null, "lat")?.trim()?.toDoubleOrNull()
                        activePointLon = parser.getAttributeValue(null, "lon")?.trim()?.toDoubleOrNull()
                        activePointTime = null
                        activePointElevation = null
                        inPoint = true
                        return false
                    }

                    "time" -> {
                        if (stack.lastOrNull() == "trkpt") {
                            activePointTime = parseIsoTimestampMs(parser.nextText())
                            return true
                        }
                    }

                    "ele" -> {
                        if (stack.lastOrNull() == "trkpt") {
                            activePointElevation = parser.nextText().trim().toDoubleOrNull()
                            return true
                        }
                    }

                    "hr", "heartrate" -> {
                        // Checks inPoint rather than the direct parent, so these tags match at any
                        // depth inside a trkpt; "72.6" rounds to 73 and is kept, while "300" is
                        // discarded but still consumed.
                        if (inPoint) {
                            val raw = parser.nextText().trim()
                            raw.toDoubleOrNull()?.roundToInt()?.takeIf { it in 30..250 }?.let {
                                heartRates += it
                            }
                            return true
                        }
                    }
                }
                return false
            }

            fun endTag(name: String) {
                if (name == "trkpt") {
                    val lat = activePointLat
                    val lon = activePointLon
                    // Points with out-of-range or missing coordinates are dropped, and so is their
                    // time.
                    if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                        // Points without a time are placed one second after the previous point.
                        val timestampMs = activePointTime ?: ((lastPointTime ?: fallbackClock) + 1_000L)
                        // If the first two points have no time, they get fallbackClock + 1000 and
                        // then + 2000; a timed point in between resets the base to its own time.
                        lastPointTime = timestampMs
                        points += RoutePoint(
                            lat = lat,
                            lon = lon,
                            altitudeMeters = activePointElevation,
                            timestampMs = timestampMs,
                        )
                    }
                    // Resets whether or not the point was kept, so its values cannot carry over
                    // into the next trkpt.
                    inPoint = false
                    activePointLat = null
                    activePointLon = null
                    activePointTime = null
                    activePointElevation = null
                }
            }

            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // Lowercasing and removing the prefix let "gpx:TRKPT" match "trkpt".
                        val localName = localTagName(parser.name)
                        val consumed = startTag(localName)
                        if (!consumed) stack.addLast(localName)
                    }
                    XmlPullParser.END_TAG -> {
                        endTag(localTagName(parser.name))
                        // The isNotEmpty check keeps removeLast from throwing on an unmatched end
                        // tag.
                        if (stack.isNotEmpty()) stack.removeLast()
                    }
                }
                event = parser.next()
            }

            // Returning null from the runCatching block makes parse return null.
            if (points.size < 2) return@runCatching null

            // Sorting makes the first and last points the start and end even when the file lists
            // points out of order.
            val ordered = points.sortedBy { it.timestampMs }
            val start = ordered.first().timestampMs
            val end = ordered.last().timestampMs.coerceAtLeast(start)
            // For example, 90,500 ms becomes 90 s; equal timestamps give 0, which is raised to 1.
            val elapsed = ((end - start) / 1000L).toInt().coerceAtLeast(1)
            val metrics = RunMetricsEngine.computeFromRoute(ordered, elapsed)
            // Averages every kept reading in the file, whichever point it came from; it is null
            // when none were kept.
            val avgHr = heartRates.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
            val maxHr = heartRates.maxOrNull()

            // The title is the track name, then the metadata name, then the caller's fallback.
            val finalTitle = trackName?.takeIf { it.isNotBlank() }
                ?: metadataName?.takeIf { it.isNotBlank() }
                ?: fallbackTitle

            RunRecordEntity(
                isOutdoor = true,
                title = finalTitle,
                startedAt = start,
                finishedAt = end,
                movingDurationSeconds = metrics.movingDurationSeconds,
                distanceMiles = metrics.distanceMiles,
                avgHeartRateBpm = avgHr,
                maxHeartRateBpm = maxHr,
                routePointsJson = RunMetricsEngine.encodeRoute(ordered),
                splitsJson = RunMetricsEngine.encodeSplits(metrics.splits),
                elevationGainFeet = metrics.elevationGainFeet,
                elevationLossFeet = metrics.elevationLossFeet,
                source = "gpx_import",
                updatedAt = System.currentTimeMillis(),
            )
        }.getOrNull()
    }

    /**
     * "gpx:TrkPt" becomes "trkpt"; a name without a colon is kept whole, because substringAfter
     * returns the input when the delimiter is missing.
     */
    private fun localTagName(rawName: String?): String = rawName.orEmpty().substringAfter(':').lowercase(Locale.US)

    private fun parseIsoTimestampMs(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // OffsetDateTime is a second try for text Instant.parse rejects; if both fail, the result
        // is null and the point gets a made-up time.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
    }
}
