/*
 * Holds one row per exercise, location and machine name, describing how a machine's weights are
 * converted through a multiplier and an offset in pounds, along with its weight step and settings;
 * deleting the parent exercise or location also deletes the row.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import kotlinx.serialization.Serializable

@Serializable
@Entity(
    tableName = "equipment_profiles",
    primaryKeys = ["exerciseId", "locationId", "machineName"],
    foreignKeys = [
        ForeignKey(entity = ExerciseEntity::class, parentColumns = ["id"], childColumns = ["exerciseId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = LocationEntity::class, parentColumns = ["id"], childColumns = ["locationId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("locationId")]
)
/**
 * In isCalibrated, a multiplier of 1.005 with a 0.05 offset gives false, while a multiplier of
 * 1.02 gives true.
 */
data class EquipmentProfileEntity(
    val exerciseId: String,
    val locationId: String,
    val machineName: String = "",
    val weightMultiplier: Double = 1.0,
    val weightOffsetLbs: Double = 0.0,
    val weightStep: Double = 5.0,
    val settings: List<MachineSetting> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /** True when the multiplier or offset differ noticeably from the identity conversion. */
    val isCalibrated: Boolean
        get() = Math.abs(weightMultiplier - 1.0) > 0.01 || Math.abs(weightOffsetLbs) > 0.1
}
