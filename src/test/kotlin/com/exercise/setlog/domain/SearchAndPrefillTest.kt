/*
 * Checks exercise search ranking in FuzzyExerciseMatcher, weight and rep prefill in
 * AutoPopulateEngine, and the calibration warnings raised by EquipmentAnomalyDetector. Past
 * sessions are passed through history, with "g1" as the current gym id. Sessions given another gym
 * name and id exercise the cross-gym paths: the prefill converts through the effective multiplier,
 * and the anomaly names the other gym as its baseline.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseUsageStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchAndPrefillTest {
    private val bench = ex("Bench Press")

    @Test
    fun searchRanksExactNameFirst() {
        val all = listOf(ex("Incline Bench Press"), ex("Bench Press Machine"), bench, ex("Leg Press"))
        // Three other names contain "Press" or "Bench", yet the exact match must still come first.
        val results = FuzzyExerciseMatcher.search("Bench Press", all)
        assertEquals(bench, results.first().exercise)
        // Leg Press shares only the word "Press" with the query and is expected to be left out
        // entirely.
        assertFalse(results.any { it.exercise.name == "Leg Press" })
    }

    @Test
    fun emptySearchListsUsedExercisesFirst() {
        val row = ex("Cable Row")
        val stats = mapOf(row.id to ExerciseUsageStat(row.id, totalCount = 3, locationCount = 2, lastUsedAt = 1L))
        // With an empty query the list is ordered by usage, so the used Cable Row comes before the
        // unused Bench Press.
        val results = FuzzyExerciseMatcher.search("", listOf(bench, row), stats)
        assertEquals(listOf(row, bench), results.map { it.exercise })
        assertEquals(listOf(true, false), results.map { it.usedAtCurrentGym })
    }

    @Test
    fun autoPopulateProposesLastSessionWeight() {
        val last = session(at(TODAY.minusDays(3)), bench to listOf(set(135.0, 8), set(135.0, 6)))
        // The fourth argument holds the sets logged so far this session. It is empty here, so the
        // proposal comes from the last session's first set, 135 × 8.
        val suggestion = AutoPopulateEngine.compute(bench, "g1", null, emptyList(), history(last))
        assertEquals(135.0, suggestion.rawWeightLbs!!, 0.0)
        assertEquals(8, suggestion.reps)
        assertEquals("Last at Home", suggestion.lastSessionLabel)

        // Mid-session, the set just logged wins over history.
        val now = AutoPopulateEngine.compute(bench, "g1", null, listOf(set(145.0, 5)), history(last))
        assertEquals(145.0 to 5, now.rawWeightLbs to now.reps)
    }

    @Test
    fun historyFromAnotherGymIsConvertedThroughCalibration() {
        val elsewhere = session(at(TODAY.minusDays(2)), bench to listOf(set(100.0, 10)), gym = "Gym B", gymId = "g2")
        // Another gym's 100 lb, read through an effective multiplier of 2.0, becomes 100 / 2 = 50
        // lb here.
        val suggestion = AutoPopulateEngine.compute(bench, "g1", null, emptyList(), history(elsewhere), effectiveMultiplier = 2.0)
        assertEquals(50.0, suggestion.rawWeightLbs!!, 0.0)
        assertEquals("Converted from Gym B (100lb → 50lb)", suggestion.crossGymConversionNote)
    }

    @Test
    fun anomalyFlagsDoubledPulleyRatio() {
        val row = ex("Cable Row", category = EquipmentCategory.CABLE)
        val before = session(at(TODAY.minusDays(4)), row to listOf(set(40.0, 10), set(40.0, 10)), gym = "Gym B", gymId = "g2")
        // The arguments are, in order: the exercise, the current gym id, a machine name,
        // multiplier 1.0, offset 0.0, today's sets and history. Today's 80 lb is exactly twice the
        // 40 lb baseline from Gym B, so the suggested multiplier is 40 / 80 = 0.5.
        val anomaly = EquipmentAnomalyDetector.detect(row, "g1", "", 1.0, 0.0, listOf(set(80.0, 10)), history(before))!!
        assertEquals(EquipmentAnomalyKind.PULLEY_RATIO_JUMP, anomaly.kind)
        assertEquals(0.5, anomaly.suggestedMultiplier, 0.0)
        assertEquals("Gym B", anomaly.baselineGymName)
        assertTrue(anomaly.isCrossGym && anomaly.suggestGymCableDefault)
    }

    @Test
    fun anomalyRules() {
        val press = ex("Chest Press", category = EquipmentCategory.MACHINE)
        val usual = history(session(at(TODAY.minusDays(4)), press to listOf(set(50.0, 10), set(50.0, 10))))
        val today = listOf(set(60.0, 10), set(60.0, 10))
        // A steady 10 lb (20%) jump at the same gym suggests an offset.
        val jump = EquipmentAnomalyDetector.detect(press, "g1", "", 1.0, 0.0, today, usual)!!
        assertEquals(EquipmentAnomalyKind.MACHINE_OFFSET_JUMP, jump.kind)
        // Today is 60 − 50 = 10 lb heavier, so the suggested offset subtracts 10.
        assertEquals(-10.0, jump.suggestedOffsetLbs, 0.0)
        // Calibrated equipment, a named machine or a free weight is never questioned.
        assertNull(EquipmentAnomalyDetector.detect(press, "g1", "", 1.0, 5.0, today, usual))
        assertNull(EquipmentAnomalyDetector.detect(press, "g1", "Hammer", 1.0, 0.0, today, usual))
        // Bench Press is built without a cable or machine category.
        assertNull(EquipmentAnomalyDetector.detect(bench, "g1", "", 1.0, 0.0, today, usual))
    }
}
