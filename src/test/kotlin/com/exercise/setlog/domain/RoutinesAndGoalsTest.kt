/*
 * Checks which routine RoutineRecommender proposes, how WeeklyGoalsEngine counts lifts, runs and
 * miles in a rolling week, and how ActivityHeatmapEngine classifies and scores calendar days.
 * Routines are built with empty item lists, since only schedule masks, sort order and the routine
 * id linked from a session matter here. The run helper makes a 30-minute run record that can carry
 * a session id, which lets two tests check that a run linked to a logged session is not counted
 * twice.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import java.time.DayOfWeek
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutinesAndGoalsTest {
    private val bench = ex("Bench Press")
    private val treadmill = ex("Treadmill Run", ExerciseType.CARDIO)
    private val upper = RoutineWithItems(RoutineEntity(name = "Upper", sortOrder = 0), emptyList())
    private val lower = RoutineWithItems(RoutineEntity(name = "Lower", sortOrder = 1), emptyList())

    /**
     * sessionId links the run to a logged session; when left null, the run stands alone.
     */
    private fun run(daysAgo: Long, miles: Double, sessionId: String? = null) =
        RunRecordEntity(
            startedAt = at(TODAY.minusDays(daysAgo)), finishedAt = at(TODAY.minusDays(daysAgo), 11),
            movingDurationSeconds = 1800, distanceMiles = miles, sessionId = sessionId,
        )

    @Test
    fun recommendationPicksTheRoutineDueToday() {
        val wednesday = RoutineScheduleUtils.bitFor(DayOfWeek.WEDNESDAY)
        // Only Lower is scheduled, on Wednesday. The test expects that day to match TODAY, which
        // also makes TODAY minus two days the Monday used below.
        val legs = lower.copy(routine = lower.routine.copy(scheduledDaysMask = wednesday))
        val result = RoutineRecommender.compute(listOf(upper, legs), emptyList(), today = TODAY, zoneId = ZONE)
        assertEquals(legs, result.recommended?.routineWithItems)
        assertEquals("Scheduled today", result.recommended?.reasonBadge)
    }

    @Test
    fun recommendationRotatesPastTheLastDoneRoutine() {
        val done = session(at(TODAY.minusDays(1)), bench to listOf(set(100.0, 5)), routineId = upper.routine.id)
        // Upper was done yesterday, so the rotation moves to Lower, the next routine by sort
        // order.
        val result = RoutineRecommender.compute(listOf(upper, lower), listOf(done), today = TODAY, zoneId = ZONE)
        assertEquals(lower, result.recommended?.routineWithItems)
        assertEquals("Next in split", result.recommended?.reasonBadge)
        assertEquals(TODAY.minusDays(1), result.allProgress.first().lastDoneDate)
    }

    @Test
    fun weeklyGoalsCountLiftsAndRunsInTheRollingWeek() {
        val goals = listOf(
            WeeklyGoal(type = WeeklyGoalType.LIFTS_PER_WEEK, label = "Lift", target = 3.0),
            WeeklyGoal(type = WeeklyGoalType.RUNS_PER_WEEK, label = "Run", target = 2.0),
            WeeklyGoal(type = WeeklyGoalType.MILES_PER_WEEK, label = "Miles", target = 5.0),
        )
        // Expected counts are one lift, two runs and 5.1 miles. The lift is yesterday's: the
        // 7-day-old session is outside the window and today's is unfinished. The runs are the
        // treadmill session and the 3.1 mi run record, giving 2.0 + 3.1 = 5.1 miles.
        val sessions = listOf(
            session(at(TODAY.minusDays(1)), bench to listOf(set(100.0, 5))),
            session(at(TODAY.minusDays(7)), bench to listOf(set(100.0, 5))), // a day before the window
            session(at(TODAY), bench to listOf(set(100.0, 5)), minutes = null), // still active
            session(at(TODAY.minusDays(3)), treadmill to listOf(set(miles = 2.0))),
        )
        val progress = WeeklyGoalsEngine.evaluate(goals, sessions, listOf(run(2, 3.1)), emptyList(), TODAY, ZONE)
        // Only goals that reach their target get the check mark.
        assertEquals(listOf("1/3", "2/2 ✓", "5.1/5 mi ✓"), progress.map { it.statusText })
    }

    @Test
    fun weeklyGoalsCountARunLinkedToItsSessionOnce() {
        val logged = session(at(TODAY.minusDays(3)), treadmill to listOf(set(miles = 2.0)))
        val goal = WeeklyGoal(type = WeeklyGoalType.RUNS_PER_WEEK, label = "Run", target = 2.0)
        // The run record carries the logged session's id, so the session and the run count as one
        // run, not two.
        val progress = WeeklyGoalsEngine.evaluate(listOf(goal), listOf(logged), listOf(run(3, 2.0, logged.session.id)), emptyList(), TODAY, ZONE)
        assertEquals(1, progress.single().discreteCurrent)
    }

    @Test
    fun heatmapMarksActiveDays() {
        val monday = TODAY.minusDays(2)
        val runSession = session(at(TODAY.minusDays(1)), treadmill to listOf(set(miles = 3.0)))
        val data = ActivityHeatmapEngine.build(
            sessions = listOf(
                session(at(monday), bench to List(8) { set(100.0, 5) }),
                session(at(TODAY.minusDays(20)), bench to listOf(set(100.0, 5))),
                runSession,
            ),
            runRecords = listOf(run(1, 3.0, runSession.session.id)),
            today = TODAY,
            zoneId = ZONE,
        )
        // The last week starts on Monday, two days before TODAY, so index 2 is today and index 3
        // is tomorrow.
        val week = data.weeks.last()
        assertEquals(monday, week.first().date)
        assertEquals(listOf(DayActivityKind.LIFT, DayActivityKind.RUN, DayActivityKind.NONE), week.take(3).map { it.kind })
        assertEquals(2, week[0].liftIntensity)
        assertEquals(1, week[1].sessionCount) // the run and its linked session are one activity
        assertTrue(week[2].isToday && !week[3].isToday && week[3].isFuture)
        // Monday and Tuesday are active this week; the 30-day count adds the lift from 20 days
        // ago.
        assertEquals(2 to 3, data.activeDaysThisWeek to data.activeDaysLast30d)
        // The grid is expected to span 18 weeks ending with the current one.
        assertEquals(18, data.weeks.size)
    }
}
