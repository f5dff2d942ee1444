/*
 * Checks strength progress and weekly running totals from ProgressAnalyticsEngine, then distance,
 * moving time and mile splits from RunMetricsEngine. The route helper builds synthetic GPS tracks
 * with a fixed 40 m step every 10 s and an optional stop, so each expected figure can be derived
 * by hand.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunRecordEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressAndRunMetricsTest {
    @Test
    fun progressComputesE1rmAndWeeklyMileage() {
        val bench = ex("Bench Press")
        val sessions = listOf(
            session(at(TODAY.minusDays(10)), bench to listOf(set(180.0, 5))),
            session(at(TODAY.minusDays(3)), bench to listOf(set(200.0, 5), set(185.0, 6))),
        )
        val lift = ProgressAnalyticsEngine.buildExerciseProgress(bench, sessions, today = TODAY, zoneId = ZONE)
        assertEquals(233.33, lift.points.last().bestE1rmLbs, 0.01) // Epley: 200 × (1 + 5/30)
        // The delta compares the best e1RM of the two sessions. Ten days ago, 180 × (1 + 5/30) =
        // 210, so 233 − 210 = 23. The 185 × 6 set gives 222 and loses to the 200 × 5 set.
        assertEquals(listOf("200 lb × 5", "233 lb", "+23 lb"), listOf(lift.bestSetLabel, lift.secondaryKpiValue, lift.deltaLabel))

        fun run(daysAgo: Long, miles: Double) =
            RunRecordEntity(startedAt = at(TODAY.minusDays(daysAgo)), distanceMiles = miles, movingDurationSeconds = (miles * 600).toInt())
        // Moving time is 600 s per mile, so every run here has a 10:00 pace.
        val runs = listOf(run(1, 3.0), run(2, 2.0), run(7, 4.0), run(0, 0.03))
        val running = ProgressAnalyticsEngine.buildRunningProgress(runs, ProgressRange.DAYS_30, TODAY, ZONE)
        val (lastWeek, thisWeek) = running.weeklyMileage.takeLast(2)
        // TODAY minus two days starts the current week, so the runs 0, 1 and 2 days ago fall in
        // it, and the one 7 days ago falls in the week before.
        assertEquals(TODAY.minusDays(2), thisWeek.weekStart)
        // 3 + 2 = 5 mi over 1800 + 1200 = 3000 s gives 600 s per mile; the 0.03 mi record adds to
        // neither.
        assertEquals(Triple(5.0, 2, 600), Triple(thisWeek.miles, thisWeek.runCount, thisWeek.avgPaceSecondsPerMile))
        assertEquals(4.0 to 1, lastWeek.miles to lastWeek.runCount)
        assertEquals(3, running.totalRuns) // the 0.03 mi blip is not a run
    }

    /** Points 40 m apart northwards every 10 s (4 m/s), with a 60 s stop after [stopAfter]. */
    private fun route(count: Int, stopAfter: Int): List<RoutePoint> {
        var t = 0L
        return (0 until count).flatMap { i ->
            val p = RoutePoint(lat = 40.0 + i * 40.0 / 111_194.93, lon = -75.0, timestampMs = t)
            t += 10_000L
            // At the stop index the point is repeated 60 s later at the same place, then the clock
            // skips ahead so the next point comes 10 s after the repeat.
            if (i == stopAfter) listOf(p, p.copy(timestampMs = t + 50_000L)).also { t += 60_000L } else listOf(p)
        }
    }

    @Test
    fun runMetricsComputeDistanceMovingTimeAndMileSplits() {
        val summary = RunMetricsEngine.computeFromRoute(route(61, stopAfter = 50))
        // 60 moving steps of 40 m make 2400 m, or 1.4913 mi, expected rounded to two places.
        assertEquals(1.49, summary.distanceMiles, 0.0)
        assertEquals(600, summary.movingDurationSeconds) // the stop is not moving time
        assertEquals(listOf(1, 2), summary.splits.map { it.splitIndex })
        assertEquals(402, summary.splits[0].durationSeconds) // 1609.344 m at 4 m/s
        // 2400 − 1609.344 = 790.656 m is left for the partial second split.
        assertEquals(0.49, summary.splits[1].distanceMiles, 0.0)
    }

    @Test
    fun runMetricsDropGpsSpikesAndFallBackForShortRoutes() {
        val clean = route(30, stopAfter = -1)
        // The spike sits 0.01° of latitude north one second after point 10, far too fast to be
        // real movement. The seeded shuffle checks that points are ordered by time before
        // measuring.
        val spike = clean[10].copy(lat = clean[10].lat + 0.01, timestampMs = clean[10].timestampMs + 1_000L)
        val summary = RunMetricsEngine.computeFromRoute((clean + spike).shuffled(java.util.Random(1)))
        assertEquals(RunMetricsEngine.computeFromRoute(clean), summary)
        // A one-point route has no distance, so the supplied 900 s is used as moving time.
        assertEquals(0.0 to 900, RunMetricsEngine.computeFromRoute(clean.take(1), 900).let { it.distanceMiles to it.movingDurationSeconds })
    }
}
