package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.repository.WorkoutRepository
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backups, exports and imports over [WorkoutRepository]: the plain-text log ([PlainTextLogCodec]),
 * the full JSON backup ([JsonBackupCodec]), the portable `setlog-import-v1` document
 * ([SetLogImportCodec]) and GPX tracks ([GpxParser]).
 *
 * Imported gyms and exercises are matched to existing ones by name, ignoring case, and created
 * when missing. A dated entry without a time is placed at 12:00 local time.
 */
class ImportExportService(private val repository: WorkoutRepository) {
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** Sessions started in the last [days] days (all sessions when null), newest first. */
    suspend fun exportPlainText(days: Int?): String = withContext(Dispatchers.IO) {
        val cutoff = days?.let { System.currentTimeMillis() - it * DAY_MS }
        val sessions = repository.exportAllSessionsWithDetails()
            .filter { cutoff == null || it.session.startedAt >= cutoff }
        PlainTextLogCodec.format(sessions, zone)
    }

    suspend fun exportJsonBackup(weeklyGoals: List<WeeklyGoal>): String = withContext(Dispatchers.IO) {
        JsonBackupCodec.encode(
            SetLogBackupV1(
                locations = repository.getAllLocations(),
                exercises = repository.getAllExercises(),
                equipmentProfiles = repository.getAllEquipmentProfiles(),
                sessions = repository.getAllSessions(),
                sessionExercises = repository.getAllSessionExercises(),
                sets = repository.getAllSets(),
                routines = repository.getAllRoutines(),
                routineItems = repository.getAllRoutineItems(),
                runRecords = repository.getAllRunRecords(),
                weeklyGoals = weeklyGoals,
            ),
        )
    }

    /**
     * Replaces every table with the backup in [raw] and returns it (the caller applies its weekly
     * goals). A `setlog-import-v1` document is refused, since it would restore as empty data.
     */
    suspend fun restoreJsonBackup(raw: String): SetLogBackupV1 = withContext(Dispatchers.IO) {
        val backup = (SetLogImportCodec.decodeAuto(raw) as? DecodedJsonPayload.FullBackup)?.backup
            ?: throw IllegalArgumentException("Not a Set Log backup (use merge import)")
        repository.replaceAllData(
            locations = backup.locations,
            exercises = backup.exercises,
            profiles = backup.equipmentProfiles,
            sessions = backup.sessions,
            sessionExercises = backup.sessionExercises,
            sets = backup.sets,
            routines = backup.routines,
            routineItems = backup.routineItems,
            runRecords = backup.runRecords,
        )
        backup
    }

    /**
     * Adds a full backup or a `setlog-import-v1` document to the current data. A session already
     * present (same id, or same day, gym and exercises) and a run already present (same id, or
     * starting within 5 minutes with a distance within 0.25 mi) are skipped.
     */
    suspend fun mergeJson(raw: String): MergeImportSummary = withContext(Dispatchers.IO) {
        when (val decoded = SetLogImportCodec.decodeAuto(raw)) {
            is DecodedJsonPayload.FullBackup -> mergeBackup(decoded.backup)
            is DecodedJsonPayload.NestedImport -> mergeImport(decoded.payload)
        }
    }

    /** Returns (added, skipped); a file that is not a usable track or a run already present is skipped. */
    suspend fun importGpxRuns(texts: List<String>): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val runs = repository.getAllRunRecords().toMutableList()
        var added = 0
        texts.forEach { text ->
            val run = GpxParser.parse(text)
            if (run != null && runs.none { isSameRun(it, run) }) {
                repository.saveRunRecord(run)
                runs += run
                added++
            }
        }
        added to texts.size - added
    }

    suspend fun importParsedSessions(sessions: List<ParsedWorkoutSession>): PlainTextImportSummary =
        withContext(Dispatchers.IO) {
            val names = NameIndex()
            val linked = mutableSetOf<String>()
            var sets = 0
            sessions.forEach { parsed ->
                val start = parsed.date.atTime(NOON).atZone(zone).toInstant().toEpochMilli()
                val location = names.gym(parsed.locationName.takeUnless { it == "Unassigned" })
                val exercises = parsed.exercises.map { entry ->
                    val exercise = names.exercise(entry.exerciseName, entry.inferredType)
                    linked += exercise.id
                    NewExercise(exercise, "", entry.note, entry.sets.map {
                        ImportSet(it.rawWeightLbs, it.reps, it.distanceMiles, it.durationSeconds, note = it.note)
                    })
                }
                sets += insertSession(start, start, location, null, "", exercises)
            }
            PlainTextImportSummary(sessions.size, linked.size, sets)
        }

    private class NewExercise(val exercise: ExerciseEntity, val machineName: String, val note: String, val sets: List<ImportSet>)

    /** Existing gyms and exercises by lower-case name; missing ones are created on first use. */
    private inner class NameIndex {
        private var gyms: MutableMap<String, LocationEntity>? = null
        private var exercises: MutableMap<String, ExerciseEntity>? = null

        suspend fun gym(name: String?, source: ImportGym? = null): LocationEntity? {
            val trimmed = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val known = gyms ?: repository.getAllLocations().associateBy { it.name.trim().lowercase() }.toMutableMap()
            gyms = known
            return known.getOrPut(trimmed.lowercase()) {
                val saved = repository.saveLocation(trimmed, source?.latitude, source?.longitude, source?.radiusMeters ?: 200f)
                val multiplier = source?.defaultCableMultiplier ?: return@getOrPut saved
                repository.updateLocationCableMultiplier(saved.id, multiplier)
                repository.getLocationById(saved.id) ?: saved
            }
        }

        suspend fun exercise(name: String, type: ExerciseType): ExerciseEntity {
            val known = exercises ?: repository.getAllExercises().associateBy { it.name.trim().lowercase() }.toMutableMap()
            exercises = known
            return known.getOrPut(name.trim().lowercase()) { repository.createOrGetExercise(name, type) }
        }
    }

    /** Writes one finished session; weights are calibrated as logSet does. Returns the set count. */
    private suspend fun insertSession(
        startedAt: Long,
        finishedAt: Long,
        location: LocationEntity?,
        routineId: String?,
        routineName: String,
        exercises: List<NewExercise>,
    ): Int {
        val session = WorkoutSessionEntity(
            locationId = location?.id,
            locationNameSnapshot = location?.name ?: "Unassigned",
            startedAt = startedAt,
            finishedAt = finishedAt,
            routineId = routineId,
            routineNameSnapshot = routineName,
            updatedAt = System.currentTimeMillis(),
        )
        var ordinal = 0
        val details = exercises.mapIndexed { index, item ->
            val entry = SessionExerciseEntity(
                sessionId = session.id,
                exerciseId = item.exercise.id,
                sortOrder = index,
                machineName = item.machineName,
                sessionNote = item.note,
            )
            val (multiplier, offset) = repository.resolveEffectiveCalibration(item.exercise, location?.id, item.machineName)
            val sets = item.sets.mapIndexed { setIndex, set ->
                SetEntryEntity(
                    sessionExerciseId = entry.id,
                    setIndex = setIndex,
                    rawWeightLbs = set.weightLbs,
                    effectiveWeightLbs = set.weightLbs?.let { ((it * multiplier + offset).coerceAtLeast(0.0) * 100).roundToInt() / 100.0 },
                    reps = set.reps,
                    distanceMiles = set.distanceMiles,
                    durationSeconds = set.durationSeconds,
                    completedAt = startedAt + (++ordinal) * 1_000L,
                    actualRestSeconds = set.restSeconds,
                    note = set.note?.trim().orEmpty(),
                )
            }
            SessionExerciseWithDetails(entry, item.exercise, sets)
        }
        repository.restoreSessionWithDetails(WorkoutSessionWithDetails(session, details))
        return ordinal
    }

    private suspend fun mergeImport(payload: SetLogImportV1): MergeImportSummary {
        val names = NameIndex()
        payload.gyms.forEach { names.gym(it.name, it) }
        payload.exerciseCues.forEach { cue ->
            val exercise = names.exercise(cue.exercise, exerciseType(cue.type, emptyList()))
            if (cue.pinnedCues.isNotBlank()) repository.updateExercisePinnedCues(exercise.id, cue.pinnedCues)
            cue.defaultRestSeconds?.let { repository.updateExerciseDefaultRest(exercise.id, it) }
        }
        val changedProfiles = mutableSetOf<Triple<String, String, String>>()
        suspend fun mergeProfile(
            exercise: ExerciseEntity,
            gym: LocationEntity,
            machine: String,
            settings: Map<String, String>,
            source: ImportEquipmentProfile?,
        ) {
            val existing = repository.getEquipmentProfile(exercise.id, gym.id, machine.trim())
            // Imported settings replace same-named ones in place; new keys are appended.
            val merged = settings.takeIf { it.isNotEmpty() }?.let { new ->
                val old = existing?.settings.orEmpty()
                old.map { s -> new[s.key]?.let { MachineSetting(s.key, it) } ?: s } +
                    new.filterKeys { key -> old.none { it.key == key } }.map { MachineSetting(it.key, it.value) }
            }
            val saved = repository.saveEquipmentProfile(
                exercise.id, gym.id, machine, source?.weightMultiplier, source?.weightOffsetLbs, source?.weightStep, merged,
            )
            if (existing?.copy(updatedAt = 0) != saved.copy(updatedAt = 0)) changedProfiles += Triple(exercise.id, gym.id, saved.machineName)
        }
        payload.equipmentProfiles.forEach { p ->
            val gym = names.gym(p.gym) ?: return@forEach
            mergeProfile(names.exercise(p.exercise, ExerciseType.WEIGHTED), gym, p.machineName.orEmpty(), p.settings, p)
        }

        val routines = repository.getAllRoutines().associateBy { it.name.trim().lowercase() }
        val keys = existingSessionKeys()
        var added = 0
        var skipped = 0
        var sets = 0
        payload.sessions.forEach { s ->
            val start = importTime(s.date, s.time)
            val gym = names.gym(s.gym)
            val key = sessionKey(start, gym?.name ?: "Unassigned", s.exercises.map { it.name })
            if (!keys.add(key)) { skipped++; return@forEach }
            val exercises = s.exercises.map { e ->
                val exercise = names.exercise(e.name, exerciseType(e.type, e.sets))
                if (gym != null && e.settings.isNotEmpty()) mergeProfile(exercise, gym, e.machineName.orEmpty(), e.settings, null)
                NewExercise(exercise, e.machineName?.trim().orEmpty(), e.note?.trim().orEmpty(), e.sets)
            }
            val routine = s.routineName?.let { routines[it.trim().lowercase()] }
            val end = start + (s.durationMinutes ?: 0) * 60_000L
            sets += insertSession(start, end, gym, routine?.id, s.routineName?.trim().orEmpty(), exercises)
            added++
        }

        val runs = repository.getAllRunRecords().toMutableList()
        var runsAdded = 0
        payload.runs.forEach { r ->
            val start = importTime(r.date, r.time)
            val run = RunRecordEntity(
                isOutdoor = r.isOutdoor,
                title = r.title?.takeIf { it.isNotBlank() } ?: if (r.isOutdoor) "Outdoor Run" else "Treadmill Run",
                startedAt = start,
                finishedAt = start + r.durationSeconds * 1_000L,
                movingDurationSeconds = r.durationSeconds,
                distanceMiles = r.distanceMiles,
                elevationGainFeet = r.elevationGainFeet ?: 0.0,
                avgHeartRateBpm = r.avgHeartRateBpm,
                maxHeartRateBpm = r.maxHeartRateBpm,
                calories = r.calories,
                source = "json_import",
                notes = r.notes?.trim().orEmpty(),
            )
            if (runs.none { isSameRun(it, run) }) {
                repository.saveRunRecord(run)
                runs += run
                runsAdded++
            }
        }
        return MergeImportSummary(added, skipped, sets, runsAdded, payload.runs.size - runsAdded, changedProfiles.size)
    }

    /** Rows of [backup] are added under their own ids, or pointed at the same-named gym/exercise/routine. */
    private suspend fun mergeBackup(backup: SetLogBackupV1): MergeImportSummary {
        val dao = repository.dao
        val gyms = repository.getAllLocations()
        val gymIds = backup.locations.associate { loc ->
            loc.id to (gyms.firstOrNull { it.id == loc.id || it.name.trim().equals(loc.name.trim(), true) }?.id
                ?: loc.id.also { dao.upsertLocation(loc) })
        }
        val known = repository.getAllExercises()
        val exercises = backup.exercises.associate { ex ->
            ex.id to (known.firstOrNull { it.id == ex.id || it.name.trim().equals(ex.name.trim(), true) }
                ?: ex.also { dao.upsertExercise(it) })
        }
        var profiles = 0
        backup.equipmentProfiles.forEach { p ->
            val exerciseId = exercises[p.exerciseId]?.id ?: return@forEach
            val locationId = gymIds[p.locationId] ?: return@forEach
            if (repository.getEquipmentProfile(exerciseId, locationId, p.machineName) == null) {
                dao.upsertEquipmentProfile(p.copy(exerciseId = exerciseId, locationId = locationId))
                profiles++
            }
        }
        val routines = repository.getAllRoutines()
        val routineIds = backup.routines.associate { r ->
            val same = routines.firstOrNull { it.id == r.id || it.name.trim().equals(r.name.trim(), true) }
            if (same == null) {
                val items = backup.routineItems.filter { it.routineId == r.id }
                    .map { it.copy(exerciseId = it.exerciseId?.let { id -> exercises[id]?.id }) }
                repository.restoreRoutineWithItems(RoutineWithItems(r, items))
            }
            r.id to (same?.id ?: r.id)
        }

        val keys = existingSessionKeys()
        val sessionIds = repository.getAllSessions().map { it.id }.toMutableSet()
        val setIds = repository.getAllSets().map { it.id }.toMutableSet()
        var added = 0
        var skipped = 0
        var sets = 0
        backup.sessions.forEach { s ->
            val entries = backup.sessionExercises.filter { it.sessionId == s.id }.sortedBy { it.sortOrder }
            val key = sessionKey(s.startedAt, s.locationNameSnapshot, entries.mapNotNull { exercises[it.exerciseId]?.name })
            if (s.id in sessionIds || !keys.add(key)) { skipped++; return@forEach }
            val details = entries.mapNotNull { entry ->
                val exercise = exercises[entry.exerciseId] ?: return@mapNotNull null
                val entrySets = backup.sets.filter { it.sessionExerciseId == entry.id }
                SessionExerciseWithDetails(entry.copy(exerciseId = exercise.id), exercise, entrySets)
            }
            val session = s.copy(
                locationId = s.locationId?.let { gymIds[it] },
                routineId = s.routineId?.let { routineIds[it] },
            )
            repository.restoreSessionWithDetails(WorkoutSessionWithDetails(session, details))
            sessionIds += s.id
            details.forEach { d -> d.sets.forEach { setIds += it.id } }
            sets += details.sumOf { it.sets.size }
            added++
        }

        val runs = repository.getAllRunRecords().toMutableList()
        var runsAdded = 0
        backup.runRecords.forEach { r ->
            if (runs.any { it.id == r.id || isSameRun(it, r) }) return@forEach
            val run = r.copy(sessionId = r.sessionId?.takeIf { it in sessionIds }, setEntryId = r.setEntryId?.takeIf { it in setIds })
            repository.saveRunRecord(run)
            runs += run
            runsAdded++
        }
        return MergeImportSummary(added, skipped, sets, runsAdded, backup.runRecords.size - runsAdded, profiles)
    }

    private suspend fun existingSessionKeys(): MutableSet<String> =
        repository.exportAllSessionsWithDetails().mapTo(mutableSetOf()) { d ->
            sessionKey(d.session.startedAt, d.session.locationNameSnapshot, d.orderedExercises.map { it.exercise.name })
        }

    /** Same local day, same gym name and the same exercise names, all ignoring case. */
    private fun sessionKey(startedAt: Long, gymName: String, exerciseNames: List<String>): String =
        listOf(
            Instant.ofEpochMilli(startedAt).atZone(zone).toLocalDate().toString(),
            gymName.trim().lowercase(),
            exerciseNames.map { it.trim().lowercase() }.sorted().joinToString(","),
        ).joinToString("|")

    private fun isSameRun(a: RunRecordEntity, b: RunRecordEntity): Boolean =
        abs(a.startedAt - b.startedAt) <= 5 * 60_000L && abs(a.distanceMiles - b.distanceMiles) <= 0.25

    private fun importTime(date: String, time: String?): Long {
        val clock = time?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() } ?: NOON
        return LocalDate.parse(date.trim()).atTime(clock).atZone(zone).toInstant().toEpochMilli()
    }

    /** The named type, else CARDIO for distance/duration-only sets, BODYWEIGHT without weights, else WEIGHTED. */
    private fun exerciseType(name: String?, sets: List<ImportSet>): ExerciseType =
        name?.let { runCatching { ExerciseType.valueOf(it.trim().uppercase()) }.getOrNull() } ?: when {
            sets.isNotEmpty() && sets.all { it.reps == null && (it.distanceMiles != null || it.durationSeconds != null) } -> ExerciseType.CARDIO
            sets.isNotEmpty() && sets.all { it.weightLbs == null } -> ExerciseType.BODYWEIGHT
            else -> ExerciseType.WEIGHTED
        }

    private companion object {
        const val DAY_MS = 86_400_000L
        val NOON: LocalTime = LocalTime.NOON
    }
}
