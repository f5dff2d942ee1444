/*
 * Room row linking one session to one exercise, with its sort order, machine name and note.
 */
package com.exercise.setlog.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An omitted id gets a fresh random UUID string, and updatedAt defaults to the creation time in
 * epoch millis.
 */
@Serializable
@Entity(tableName = "session_exercises")
data class SessionExerciseEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val exerciseId: String,
    val sortOrder: Int = 0,
    val machineName: String = "",
    // 关联的训练计划条目 id，可为空
    val routineItemId: String? = null,
    // 当次训练备注
    val sessionNote: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
