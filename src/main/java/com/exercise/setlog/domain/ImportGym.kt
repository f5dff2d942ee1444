package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

/** 匯入用的健身房設定 */
@Serializable
data class ImportGym(
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val radiusMeters: Float? = null,
    val defaultCableMultiplier: Double? = null
)
