/*
 * Holds one ready-to-show home feed row: preformatted text, timing fields, a thumbnail kind, and
 * optional ids and source records for a workout session or run.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.MuscleGroup
import java.time.LocalDate

data class HomeFeedRowUiModel(
    val key: String,
    val contentType: String,
    val startedAt: Long,
    val localDate: LocalDate,
    val title: String,
    val metricsLine: String,
    val locationTag: String,
    val dateTimeStr: String,
    val thumbnailKind: HomeFeedThumbnailKind,
    val muscleHeat: Map<MuscleGroup, Float> = emptyMap(),
    val routePreview: RoutePreviewCoords = RoutePreviewCoords.EMPTY,
    val openSessionId: String? = null,
    val openRunId: String? = null,
    val sessionDetails: WorkoutSessionWithDetails? = null,
    val runRecord: RunRecordEntity? = null
)
