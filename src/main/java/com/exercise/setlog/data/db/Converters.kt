/*
 * Room type converters that store enums by constant name and machine-setting lists as JSON text.
 * When stored text cannot be read, they fall back to defaults instead of throwing, so one bad
 * column never fails a whole query.
 */
package com.exercise.setlog.data.db

import androidx.room.TypeConverter
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.MachineSetting
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Converters {
    private val json = Json { ignoreUnknownKeys = true }

    @TypeConverter
    fun fromExerciseType(type: ExerciseType): String = type.name

    /**
     * An unknown or renamed constant name decodes as WEIGHTED.
     */
    @TypeConverter
    fun toExerciseType(value: String): ExerciseType =
        runCatching { ExerciseType.valueOf(value) }.getOrDefault(ExerciseType.WEIGHTED)

    @TypeConverter
    fun fromEquipmentCategory(category: EquipmentCategory): String = category.name

    /**
     * An unreadable category name decodes as FREE_WEIGHT.
     */
    @TypeConverter
    fun toEquipmentCategory(value: String): EquipmentCategory =
        runCatching { EquipmentCategory.valueOf(value) }.getOrDefault(EquipmentCategory.FREE_WEIGHT)

    @TypeConverter
    fun fromMachineSettings(settings: List<MachineSetting>): String = json.encodeToString(settings)

    /**
     * Blank or malformed JSON yields an empty list, and ignoreUnknownKeys lets rows with extra
     * fields still decode.
     */
    @TypeConverter
    fun toMachineSettings(raw: String): List<MachineSetting> =
        if (raw.isBlank()) emptyList() else runCatching { json.decodeFromString<List<MachineSetting>>(raw) }.getOrDefault(emptyList())
}
