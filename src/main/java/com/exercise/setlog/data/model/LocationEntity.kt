package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/** 등록된 운동 장소. 좌표 포함 */
@Serializable
@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val radiusMeters: Float = 200f,   // 반경(미터)
    val defaultCableMultiplier: Double = 1.0, // 이 장소의 기본 케이블 배율
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
