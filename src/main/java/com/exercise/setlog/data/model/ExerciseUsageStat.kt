package com.exercise.setlog.data.model

/** 운동별 사용 집계 DTO. */
data class ExerciseUsageStat(
    val exerciseId: String,
    val totalCount: Int,
    val locationCount: Int,
    val lastUsedAt: Long,          // 어느 위치에서든 마지막 수행
    val lastUsedAtLocation: Long = 0L, // 현재 위치에서의 마지막 수행
    val lastSummary: String = ""   // 마지막 수행 요약
)
