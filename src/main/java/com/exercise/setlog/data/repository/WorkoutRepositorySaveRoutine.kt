/*
 * Creates or updates a routine, then replaces all of its items with the given list, stamping both
 * with one timestamp.
 */
package com.exercise.setlog.data.repository

import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import java.util.UUID

internal suspend fun WorkoutRepository.saveRoutineEntity(
    name: String,
    existingId: String?,
    kind: RoutineKind,
    scheduledDaysMask: Int,
    targetPerWeek: Int,
    targetDistanceMiles: Double?,
    targetDurationMinutes: Int?,
    targetPaceSecondsPerMile: Int?,
    items: List<RoutineItemEntity>
): RoutineEntity {
    val now = System.currentTimeMillis()
    // A null or unmatched existingId creates a new routine with a fresh UUID, createdAt of now,
    // and sortOrder one past the current maximum (0 when none exist).
    val existing = existingId?.let { dao.getRoutineWithItems(it)?.routine }
    // Weekly target is clamped to 0..7; non-positive distance, duration and pace targets become
    // null.
    val routine = RoutineEntity(
        id = existing?.id ?: UUID.randomUUID().toString(),
        name = name.trim(),
        kind = kind.name,
        sortOrder = existing?.sortOrder ?: ((dao.getAllRoutines().maxOfOrNull { it.sortOrder } ?: -1) + 1),
        scheduledDaysMask = scheduledDaysMask,
        targetPerWeek = targetPerWeek.coerceIn(0, 7),
        targetDistanceMiles = targetDistanceMiles?.takeIf { it > 0.0 },
        targetDurationMinutes = targetDurationMinutes?.takeIf { it > 0 },
        targetPaceSecondsPerMile = targetPaceSecondsPerMile?.takeIf { it > 0 },
        createdAt = existing?.createdAt ?: now,
        updatedAt = now
    )
    dao.upsertRoutine(routine)
    // Old items are deleted so the new list fully replaces them; position sets sortOrder (third
    // item gets 2) and blank ids get new UUIDs.
    dao.deleteRoutineItemsForRoutine(routine.id)
    val normalizedItems = items.mapIndexed { index, item ->
        item.copy(
            id = item.id.ifBlank { UUID.randomUUID().toString() },
            routineId = routine.id,
            sortOrder = index,
            updatedAt = now
        )
    }
    if (normalizedItems.isNotEmpty()) dao.upsertRoutineItems(normalizedItems)
    return routine
}
