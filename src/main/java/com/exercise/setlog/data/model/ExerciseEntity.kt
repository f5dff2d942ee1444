/*
 * Models one exercise as a serializable record where every field except the name has a default.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without explicit values draws a new random UUID and stamps both timestamps
 * with the current clock time, so two instances of the same exercise differ in id and times.
 */
@Serializable
@Entity(tableName = "exercises")
data class ExerciseEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val aliases: String = "",
    val type: ExerciseType = ExerciseType.WEIGHTED,
    val equipmentCategory: EquipmentCategory = EquipmentCategory.FREE_WEIGHT,
    val defaultRestSeconds: Int = 90,
    val pinnedCues: String = "",
    val isCustom: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
