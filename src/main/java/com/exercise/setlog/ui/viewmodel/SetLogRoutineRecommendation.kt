/*
 * Public entry point that passes routines, session history and run records unchanged to
 * RoutineRecommender.compute and returns its recommendation.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.domain.RoutineRecommender

fun routineRecommendation(
    routines: List<RoutineWithItems>,
    history: List<WorkoutSessionWithDetails>,
    runRecords: List<RunRecordEntity>
): RoutineRecommendation = RoutineRecommender.compute(routines, history, runRecords)
