package com.exercise.setlog.data.repository

import androidx.room.withTransaction

import com.exercise.setlog.data.db.SetLogDao
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.db.StarterExercises
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.LocationInferenceHelper

import java.util.UUID

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.Flow

class WorkoutRepository(private val db: SetLogDatabase) {
    internal val dao: SetLogDao = db.dao()

    /**
     * With no exercises at all, every starter is inserted. Otherwise only starters whose name is
     * not already present are added, and old FREE_WEIGHT categories are upgraded. One transaction,
     * so the app's and the view model's seeding, which start together, can't both insert them.
     */
    suspend fun ensureSeeded(): Unit = db.withTransaction {
        val existing = dao.getAllExercises()
        if (existing.isEmpty()) {
            dao.insertExercisesIgnore(StarterExercises.buildEntities())
        } else {
            // Insert any starter exercises not yet present by name.
            val existingNames = existing.map { it.name.trim().lowercase() }.toSet()
            val missing = StarterExercises.buildEntities().filter {
                it.name.lowercase() !in existingNames
            }
            if (missing.isNotEmpty()) dao.insertExercisesIgnore(missing)

            // Recategorize exercises still at FREE_WEIGHT whose name and type now
            // infer a different equipment category.
            val toFix = existing.mapNotNull { ex ->
                val fixed = StarterExercises.inferEquipmentCategory(ex.name, ex.type)
                if (ex.equipmentCategory == EquipmentCategory.FREE_WEIGHT &&
                    fixed != EquipmentCategory.FREE_WEIGHT
                ) ex.copy(equipmentCategory = fixed) else null
            }
            if (toFix.isNotEmpty()) dao.upsertExercises(toFix)
        }
    }

    fun observeLocations(): Flow<List<LocationEntity>> = dao.observeLocations()

    suspend fun getAllLocations(): List<LocationEntity> = dao.getAllLocations()

    suspend fun getLocationById(id: String): LocationEntity? = dao.getLocationById(id)

    suspend fun saveLocation(
        name: String,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusMeters: Float = 200f,
        existingId: String? = null,
    ): LocationEntity {
        val now = System.currentTimeMillis()
        val trimmedName = name.trim()
        // The id is tried first, then the trimmed name, so saving a name that already exists
        // updates that row instead of adding a second one.
        val existing = existingId?.let { dao.getLocationById(it) }
            ?: dao.getLocationByName(trimmedName)
        // Null coordinates keep the stored ones, but the radius is always overwritten, including
        // with the 200 m default when the caller omits it.
        val location = if (existing != null) {
            existing.copy(
                name = trimmedName,
                latitude = latitude ?: existing.latitude,
                longitude = longitude ?: existing.longitude,
                radiusMeters = radiusMeters,
                updatedAt = now,
            )
        } else {
            LocationEntity(
                name = trimmedName,
                latitude = latitude,
                longitude = longitude,
                radiusMeters = radiusMeters,
                createdAt = now,
                updatedAt = now,
            )
        }
        dao.upsertLocation(location)
        return location
    }

    /**
     * Unlike saveLocation, null coordinates here clear the stored ones.
     */
    suspend fun updateLocationCoordinates(
        location: LocationEntity,
        lat: Double?,
        lon: Double?,
        radiusMeters: Float,
    ) {
        dao.upsertLocation(
            location.copy(
                latitude = lat,
                longitude = lon,
                radiusMeters = radiusMeters,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Saving and recovery share one transaction and return the location together with the number
     * of sessions attached.
     */
    suspend fun saveLocationAndRecover(
        name: String,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusMeters: Float = 200f,
        existingId: String? = null,
    ): Pair<LocationEntity, Int> = db.withTransaction {
        val location = saveLocation(
            name = name,
            latitude = latitude,
            longitude = longitude,
            radiusMeters = radiusMeters,
            existingId = existingId,
        )
        val recovered = reconcileUnknownSessionsForLocation(location)
        location to recovered
    }

    suspend fun updateLocationCoordinatesAndRecover(
        location: LocationEntity,
        lat: Double?,
        lon: Double?,
        radiusMeters: Float,
    ): Int = db.withTransaction {
        updateLocationCoordinates(
            location = location,
            lat = lat,
            lon = lon,
            radiusMeters = radiusMeters,
        )
        // Reconciliation reads coordinates and radius from its argument, not from the database, so
        // it is given the updated copy; the original `location` still holds the old values.
        reconcileUnknownSessionsForLocation(location.copy(latitude = lat, longitude = lon, radiusMeters = radiusMeters))
    }

    suspend fun updateLocationCableMultiplier(locationId: String, multiplier: Double) {
        val loc = dao.getLocationById(locationId) ?: return
        // Clamped to the same 0.1..10.0 range as a profile's multiplier.
        dao.upsertLocation(loc.copy(
            defaultCableMultiplier = multiplier.coerceIn(0.1, 10.0),
            updatedAt = System.currentTimeMillis(),
        ))
    }

    suspend fun deleteLocation(location: LocationEntity) {
        dao.deleteLocation(location)
    }

    fun observeExercises(): Flow<List<ExerciseEntity>> = dao.observeExercises()

    suspend fun getAllExercises(): List<ExerciseEntity> = dao.getAllExercises()

    suspend fun getExerciseById(id: String): ExerciseEntity? = dao.getExerciseById(id)

    /**
     * Matched by trimmed name; an existing exercise is returned unchanged, ignoring `type` and
     * `defaultRestSeconds`.
     */
    suspend fun createOrGetExercise(
        name: String,
        type: ExerciseType,
        defaultRestSeconds: Int = 90,
    ): ExerciseEntity {
        val trimmedName = name.trim()
        dao.getExerciseByName(trimmedName)?.let { return it }

        val now = System.currentTimeMillis()
        val created = ExerciseEntity(
            name = trimmedName,
            type = type,
            equipmentCategory = StarterExercises.inferEquipmentCategory(trimmedName, type),
            defaultRestSeconds = defaultRestSeconds,
            isCustom = true,
            createdAt = now,
            updatedAt = now,
        )
        dao.upsertExercise(created)
        return created
    }

    suspend fun updateExerciseDefaultRest(exerciseId: String, restSeconds: Int) {
        val ex = dao.getExerciseById(exerciseId) ?: return
        // Clamped to 15..600 s, so 5 becomes 15 and 900 becomes 600. An unchanged value skips the
        // write, so updatedAt does not move.
        val clamped = restSeconds.coerceIn(15, 600)
        if (ex.defaultRestSeconds == clamped) return
        dao.updateExercise(ex.copy(
            defaultRestSeconds = clamped,
            updatedAt = System.currentTimeMillis(),
        ))
    }

    /**
     * Persist the pinned setup cues for the given exercise, with surrounding
     * whitespace trimmed.
     */
    suspend fun updateExercisePinnedCues(exerciseId: String, cues: String) {
        val ex = dao.getExerciseById(exerciseId) ?: return
        dao.updateExercise(ex.copy(
            pinnedCues = cues.trim(),
            updatedAt = System.currentTimeMillis(),
        ))
    }

    fun observeEquipmentProfile(
        exerciseId: String,
        locationId: String,
        machineName: String = "",
    ): Flow<EquipmentProfileEntity?> =
        dao.observeEquipmentProfile(exerciseId, locationId, machineName)

    fun observeAllEquipmentProfiles(): Flow<List<EquipmentProfileEntity>> =
        dao.observeAllEquipmentProfiles()

    suspend fun getEquipmentProfile(exerciseId: String, locationId: String?, machineName: String = ""): EquipmentProfileEntity? {
        val lid = locationId ?: return null
        return dao.getEquipmentProfile(exerciseId, lid, machineName)
    }

    suspend fun getEquipmentProfilesForExerciseAtLocation(
        exerciseId: String,
        locationId: String?,
    ): List<EquipmentProfileEntity> {
        val lid = locationId ?: return emptyList()
        return dao.getEquipmentProfilesForExerciseAtLocation(exerciseId, lid)
    }

    /**
     * Each null argument falls back to the stored value, then to 1.0, 0.0, 5.0 or an empty list,
     * and is then clamped. For example, a multiplier of 12 becomes 10.0 and an offset of -250
     * becomes -200.
     */
    suspend fun saveEquipmentProfile(
        exerciseId: String,
        locationId: String,
        machineName: String = "",
        weightMultiplier: Double? = null,
        weightOffsetLbs: Double? = null,
        weightStep: Double? = null,
        settings: List<MachineSetting>? = null,
    ): EquipmentProfileEntity {
        val trimmedName = machineName.trim()
        val existing = dao.getEquipmentProfile(exerciseId, locationId, trimmedName)
        val profile = EquipmentProfileEntity(
            exerciseId = exerciseId,
            locationId = locationId,
            machineName = trimmedName,
            weightMultiplier = (weightMultiplier ?: existing?.weightMultiplier ?: 1.0).coerceIn(0.1, 10.0),
            weightOffsetLbs = (weightOffsetLbs ?: existing?.weightOffsetLbs ?: 0.0).coerceIn(-200.0, 200.0),
            weightStep = (weightStep ?: existing?.weightStep ?: 5.0).coerceIn(0.5, 50.0),
            settings = settings ?: existing?.settings ?: emptyList(),
            updatedAt = System.currentTimeMillis(),
        )
        dao.upsertEquipmentProfile(profile)
        return profile
    }

    suspend fun deleteEquipmentProfile(profile: EquipmentProfileEntity) {
        dao.deleteEquipmentProfile(profile)
    }

    fun observeAllSessionsWithDetails(): Flow<List<WorkoutSessionWithDetails>> =
        dao.observeAllSessionsWithDetails()

    fun observeSessionWithDetails(sessionId: String): Flow<WorkoutSessionWithDetails?> =
        dao.observeSessionWithDetails(sessionId)

    fun observeActiveSession(): Flow<WorkoutSessionEntity?> = dao.observeActiveSession()

    suspend fun getActiveSession(): WorkoutSessionEntity? = dao.getActiveSession()

    suspend fun getSessionWithDetails(sessionId: String): WorkoutSessionWithDetails? =
        dao.getSessionWithDetails(sessionId)

    /**
     * Without a location, the session is stored as "Unknown" with its coordinates, so
     * reconcileUnknownSessionsForLocation can attach it later.
     */
    suspend fun startSession(
        location: LocationEntity?,
        routine: RoutineEntity? = null,
        coordinates: Coordinates? = null,
    ): WorkoutSessionEntity {
        val now = System.currentTimeMillis()
        return WorkoutSessionEntity(
            locationId = location?.id,
            locationNameSnapshot = location?.name ?: "Unknown",
            routineId = routine?.id,
            routineNameSnapshot = routine?.name.orEmpty(),
            startedAt = now,
            finishedAt = null,
            latitude = coordinates?.latitude,
            longitude = coordinates?.longitude,
            updatedAt = now,
        ).also { dao.upsertSession(it) }
    }

    suspend fun updateSessionLocation(sessionId: String, location: LocationEntity?) {
        val details = dao.getSessionWithDetails(sessionId) ?: return
        dao.upsertSession(
            details.session.copy(
                locationId = location?.id,
                locationNameSnapshot = location?.name ?: "Unknown",
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun updateSessionStartedAt(sessionId: String, startedAt: Long) {
        val details = dao.getSessionWithDetails(sessionId) ?: return
        dao.upsertSession(
            details.session.copy(
                startedAt = startedAt,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun updateSessionCoordinates(sessionId: String, coordinates: Coordinates?) {
        dao.updateSessionCoordinates(
            sessionId = sessionId,
            latitude = coordinates?.latitude,
            longitude = coordinates?.longitude,
            updatedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Attaches every unassigned session with coordinates whose haversine distance is within
     * radiusMeters, inclusive, and returns how many were attached. With radius 200, a session 150
     * m away is attached and one 250 m away is not. A location without latitude or longitude
     * attaches nothing and returns 0.
     */
    suspend fun reconcileUnknownSessionsForLocation(location: LocationEntity): Int {
        val lat = location.latitude ?: return 0
        val lon = location.longitude ?: return 0
        return db.withTransaction {
            val candidates = dao.getUnassignedSessionsWithCoordinates()
            var recovered = 0
            val now = System.currentTimeMillis()
            candidates.forEach { session ->
                val sessionLat = session.latitude ?: return@forEach
                val sessionLon = session.longitude ?: return@forEach
                val distanceMeters = LocationInferenceHelper.haversineMeters(sessionLat, sessionLon, lat, lon)
                if (distanceMeters <= location.radiusMeters) {
                    dao.assignLocationToSession(session.id, location.id, location.name, now)
                    recovered++
                }
            }
            recovered
        }
    }

    suspend fun finishSession(sessionId: String) {
        val details = dao.getSessionWithDetails(sessionId) ?: return
        val now = System.currentTimeMillis()
        dao.upsertSession(details.session.copy(finishedAt = now, updatedAt = now))
    }

    suspend fun reopenSession(sessionId: String) {
        val details = dao.getSessionWithDetails(sessionId) ?: return
        val now = System.currentTimeMillis()
        dao.upsertSession(details.session.copy(finishedAt = null, updatedAt = now))
    }

    suspend fun replaceSessionTimestamps(session: WorkoutSessionEntity) {
        dao.upsertSession(session)
    }

    suspend fun deleteSession(session: WorkoutSessionEntity) {
        dao.deleteSession(session)
    }

    /**
     * Parents are written before children (session, then its exercises, then their sets), so each
     * row's parent is already present when the child is written.
     */
    suspend fun restoreSessionWithDetails(details: WorkoutSessionWithDetails) {
        db.withTransaction {
            dao.upsertSession(details.session)
            dao.upsertSessionExercises(details.exercises.map { it.sessionExercise })
            dao.upsertSets(details.exercises.flatMap { it.sets })
        }
    }

    suspend fun restoreSessionExerciseWithDetails(details: SessionExerciseWithDetails) {
        db.withTransaction {
            dao.upsertSessionExercise(details.sessionExercise)
            dao.upsertSets(details.sets)
        }
    }

    /**
     * Reuses the last entry for the same exercise whose routine item matches, is unlinked, or when
     * no routine item is requested. An unlinked match gets the requested routineItemId backfilled.
     * Otherwise a new entry is appended.
     */
    suspend fun addOrSelectExerciseInSession(
        sessionId: String,
        exerciseId: String,
        routineItemId: String? = null,
    ): SessionExerciseEntity {
        val current = dao.getSessionExercises(sessionId)
        // Find most recent matching session exercise; backfill routineItemId if provided
        val existing = current.lastOrNull { sessionExercise ->
            sessionExercise.exerciseId == exerciseId &&
                (routineItemId == null || sessionExercise.routineItemId == routineItemId ||
                    sessionExercise.routineItemId == null)
        }
        if (existing != null) {
            return if (routineItemId != null && existing.routineItemId == null) {
                val updated = existing.copy(
                    routineItemId = routineItemId,
                    updatedAt = System.currentTimeMillis(),
                )
                dao.upsertSessionExercise(updated)
                updated
            } else {
                existing
            }
        }

        val now = System.currentTimeMillis()
        // For example, existing orders 0, 1 and 4 give 5, and an empty session gives 0.
        val sortOrder = (current.maxOfOrNull { it.sortOrder } ?: -1) + 1
        val entity = SessionExerciseEntity(
            sessionId = sessionId,
            exerciseId = exerciseId,
            sortOrder = sortOrder,
            routineItemId = routineItemId,
            updatedAt = now,
        )
        dao.upsertSessionExercise(entity)
        return entity
    }

    suspend fun updateSessionExerciseNote(sessionExerciseId: String, note: String?) {
        val current = dao.getSessionExerciseById(sessionExerciseId) ?: return
        dao.upsertSessionExercise(current.copy(sessionNote = note.orEmpty(), updatedAt = System.currentTimeMillis()))
    }

    /**
     * Renames this entry. When a label is requested and the session has a location, every
     * blank-machine entry of the same exercise in other sessions at that location gets the label
     * too. The relabel uses `requested`, which may differ from `machineName`.
     */
    suspend fun updateSessionExerciseMachineName(
        sessionExerciseId: String,
        machineName: String,
        relabelPriorUnlabeledAtLocation: String? = null,
    ) {
        val trimmed = machineName.trim()
        db.withTransaction {
            val current = dao.getSessionExerciseById(sessionExerciseId) ?: return@withTransaction
            val now = System.currentTimeMillis()
            dao.upsertSessionExercise(current.copy(machineName = trimmed, updatedAt = now))

            val requested = relabelPriorUnlabeledAtLocation.orEmpty().trim()
            // A blank relabel request renames only this entry.
            if (requested.isBlank()) return@withTransaction
            val locationId = dao.getSessionWithDetails(current.sessionId)?.session?.locationId
                ?: return@withTransaction

            dao.getAllSessionsWithDetails().forEach { sessionWithDetails ->
                if (sessionWithDetails.session.id == current.sessionId) return@forEach
                if (sessionWithDetails.session.locationId != locationId) return@forEach
                sessionWithDetails.exercises.forEach { detail ->
                    if (detail.exercise.id == current.exerciseId &&
                        detail.sessionExercise.machineName.isBlank()
                    ) {
                        dao.upsertSessionExercise(
                            detail.sessionExercise.copy(
                                machineName = requested,
                                updatedAt = now,
                            ),
                        )
                    }
                }
            }

            // The bare profile (machine name "") is copied into the newly named slot so its
            // calibration follows the label. A profile that already exists under that name is
            // never overwritten, and the bare profile itself stays.
            val sourceProfile = dao.getEquipmentProfile(current.exerciseId, locationId, "")
                ?: return@withTransaction
            val targetProfile = dao.getEquipmentProfile(current.exerciseId, locationId, requested)
            if (targetProfile == null) {
                dao.upsertEquipmentProfile(
                    sourceProfile.copy(
                        machineName = requested,
                        updatedAt = now,
                    ),
                )
            }
        }
    }

    /**
     * Returns the effective (weightMultiplier, weightOffsetLbs) calibration to use.
     *
     * Without a location, or for a category that doesn't support machine
     * calibration, the result is (1.0, 0.0). A calibrated profile always wins.
     *
     * For CABLE category: if the location has a meaningfully set defaultCableMultiplier
     * (i.e. not the neutral 1.0), it is used with a zero offset.
     *
     * Otherwise the bare profile's values are used, or (1.0, 0.0) when there is none.
     */
    suspend fun resolveEffectiveCalibration(
        exercise: ExerciseEntity,
        locationId: String?,
        machineName: String = "",
    ): Pair<Double, Double> {
        if (locationId == null || !exercise.equipmentCategory.supportsMachineCalibration) {
            return 1.0 to 0.0
        }

        val profile = dao.getEquipmentProfile(exercise.id, locationId, machineName.trim())

        // A calibrated profile always wins
        if (profile != null && profile.isCalibrated) return profile.weightMultiplier to profile.weightOffsetLbs

        if (exercise.equipmentCategory == EquipmentCategory.CABLE) {
            val location = dao.getLocationById(locationId)
            if (location != null) {
                val locMul = location.defaultCableMultiplier
                // Only apply if meaningfully different from the neutral default of 1.0
                if (abs(locMul - 1.0) > 0.01) {
                    // For example, 1.005 is treated as neutral and falls through to the profile,
                    // while 2.0 returns (2.0, 0.0), ignoring any values on an uncalibrated
                    // profile.
                    return locMul to 0.0
                }
            }
            // Otherwise use the bare profile
            return (profile?.weightMultiplier ?: 1.0) to (profile?.weightOffsetLbs ?: 0.0)
        }

        // Non-cable: use the bare profile, or neutral calibration if none
        return (profile?.weightMultiplier ?: 1.0) to (profile?.weightOffsetLbs ?: 0.0)
    }

    /** The calibration logSet applies to [set]'s session exercise; neutral when that is gone. */
    suspend fun resolveSetCalibration(set: SetEntryEntity): Pair<Double, Double> {
        val se = dao.getSessionExerciseById(set.sessionExerciseId) ?: return 1.0 to 0.0
        val exercise = dao.getExerciseById(se.exerciseId) ?: return 1.0 to 0.0
        return resolveEffectiveCalibration(exercise, dao.getSessionWithDetails(se.sessionId)?.session?.locationId, se.machineName)
    }

    suspend fun deleteSessionExercise(sessionExerciseId: String) {
        val current = dao.getSessionExerciseById(sessionExerciseId) ?: return
        dao.deleteSessionExercise(current)
    }

    /**
     * The machine name is cleared because the old label belongs to the previous exercise. Existing
     * sets are then recomputed with the new exercise's bare calibration at this location.
     */
    suspend fun replaceSessionExercise(
        sessionExerciseId: String,
        newExercise: ExerciseEntity,
        locationId: String?,
    ) {
        db.withTransaction {
            val current = dao.getSessionExerciseById(sessionExerciseId) ?: return@withTransaction
            val now = System.currentTimeMillis()
            dao.upsertSessionExercise(
                current.copy(
                    exerciseId = newExercise.id,
                    machineName = "",
                    updatedAt = now,
                ),
            )
            val (multiplier, offset) = resolveEffectiveCalibration(
                exercise = newExercise,
                locationId = locationId,
                machineName = "",
            )
            val existingSets = dao.getSetsForSessionExercise(sessionExerciseId)
            existingSets.forEach { set ->
                val recalcEffective = set.rawWeightLbs?.let { raw ->
                    val w = raw * multiplier + offset
                    (w.coerceAtLeast(0.0) * 100).roundToInt() / 100.0
                }
                if (recalcEffective != set.effectiveWeightLbs) {
                    dao.upsertSet(set.copy(effectiveWeightLbs = recalcEffective, updatedAt = now))
                }
            }
        }
    }

    /**
     * A missing session exercise throws and rolls back the transaction. A missing session means no
     * location, which gives neutral calibration.
     */
    suspend fun logSet(
        sessionId: String,
        sessionExerciseId: String,
        rawWeightLbs: Double?,
        reps: Int?,
        distanceMiles: Double?,
        durationSeconds: Int?,
        restTargetSeconds: Int?,
        startedAt: Long?,
        completedAt: Long = System.currentTimeMillis(),
    ): SetEntryEntity {
        return db.withTransaction {
            val session = dao.getSessionWithDetails(sessionId)?.session
            val se = dao.getSessionExerciseById(sessionExerciseId)
                ?: error("SessionExercise not found: $sessionExerciseId")
            val locationId = session?.locationId

            // Compute effectiveWeightLbs via the category-aware calibration resolver,
            // using the machineName on the session exercise.
            val exercise = dao.getExerciseById(se.exerciseId)
            val (multiplier, offset) = if (exercise != null) {
                resolveEffectiveCalibration(exercise, locationId, se.machineName)
            } else {
                // Exercise not found — apply the profile directly
                val profile = locationId?.let {
                    dao.getEquipmentProfile(se.exerciseId, it, se.machineName)
                }
                (profile?.weightMultiplier ?: 1.0) to (profile?.weightOffsetLbs ?: 0.0)
            }
            val effectiveWeightLbs = rawWeightLbs?.let {
                val w = it * multiplier + offset
                (w.coerceAtLeast(0.0) * 100).roundToInt() / 100.0
            }

            val existing = dao.getSetsForSessionExercise(sessionExerciseId)
            // Auto-fill rest actual on the previous set
            val last = existing.lastOrNull()
            if (last != null && last.actualRestSeconds == null) {
                // Actual rest for the previous set is this set's start (or its completion when no
                // start was recorded) minus the previous completion, in whole seconds and never
                // below 0. For example, 95_400 ms later gives 95, and a clock that went backwards
                // gives 0. Only an unset rest is filled, so a rest that was already recorded is
                // kept.
                val actualRestSeconds = (((startedAt ?: completedAt) - last.completedAt) / 1000L)
                    .toInt()
                    .coerceAtLeast(0)
                dao.upsertSet(
                    last.copy(
                        actualRestSeconds = actualRestSeconds,
                        updatedAt = completedAt,
                    ),
                )
            }

            // The first set gets 0; otherwise the index is one past the highest existing one.
            val setIndex = (existing.maxOfOrNull { it.setIndex } ?: -1) + 1
            val setEntry = SetEntryEntity(
                id = UUID.randomUUID().toString(),
                sessionExerciseId = sessionExerciseId,
                setIndex = setIndex,
                rawWeightLbs = rawWeightLbs,
                effectiveWeightLbs = effectiveWeightLbs,
                reps = reps,
                distanceMiles = distanceMiles,
                durationSeconds = durationSeconds,
                startedAt = startedAt,
                completedAt = completedAt,
                restTargetSeconds = restTargetSeconds,
                actualRestSeconds = null,
                updatedAt = completedAt,
            )
            dao.upsertSet(setEntry)
            setEntry
        }
    }

    /**
     * Calibration comes from the caller and defaults to neutral; no profile is looked up. A null
     * note keeps the stored note, while an empty string clears it.
     */
    suspend fun updateSet(
        set: SetEntryEntity,
        rawWeightLbs: Double?,
        reps: Int?,
        distanceMiles: Double?,
        durationSeconds: Int?,
        multiplier: Double = 1.0,
        offsetLbs: Double = 0.0,
        note: String? = null,
    ) {
        val effective = rawWeightLbs?.let { raw ->
            val w = raw * multiplier + offsetLbs
            (w.coerceAtLeast(0.0) * 100).roundToInt() / 100.0
        }
        dao.upsertSet(
            set.copy(
                rawWeightLbs = rawWeightLbs,
                effectiveWeightLbs = effective,
                reps = reps,
                distanceMiles = distanceMiles,
                durationSeconds = durationSeconds,
                note = note?.trim() ?: set.note,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Remaining sets are renumbered 0..n-1 in the order the DAO returns them, so logSet's max+1
     * stays one past the count. For example, deleting index 1 from 0,1,2,3 leaves 0,1,2. This runs
     * in one transaction, so a gap is never committed.
     */
    suspend fun deleteSet(set: SetEntryEntity) {
        db.withTransaction {
            dao.deleteSet(set)
            val remaining = dao.getSetsForSessionExercise(set.sessionExerciseId)
            remaining.forEachIndexed { index, entity ->
                if (entity.setIndex != index) {
                    dao.upsertSet(
                        entity.copy(
                            setIndex = index,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Newest first by startedAt, with one item per matching entry, so an exercise added twice to
     * one session yields two items.
     */
    suspend fun getExerciseHistory(
        exerciseId: String,
        excludeSessionId: String? = null,
    ): List<ExerciseHistoryItem> {
        return dao.getAllSessionsWithDetails()
            .asSequence()
            .filter { it.session.id != excludeSessionId }
            .flatMap { session ->
                session.orderedExercises.asSequence()
                    .filter { it.exercise.id == exerciseId }
                    .map { se ->
                        ExerciseHistoryItem(
                            session = session.session,
                            sessionExercise = se.sessionExercise,
                            sets = se.orderedSets,
                        )
                    }
            }
            .sortedByDescending { it.session.startedAt }
            .toList()
    }

    /**
     * Batch-computes history + location usage stats for every exercise with
     * logged sets in any session, without N+1 queries.
     *
     * `currentLocationId == null` means no location context — the `locationCount`
     * map stays empty and the summary comes from the exercise's global last-used
     * session instead.
     */
    suspend fun getExerciseUsageStats(
        currentLocationId: String?,
    ): Map<String, ExerciseUsageStat> {
        // All sessions are loaded once and tallied in memory. Entries with no sets are ignored.
        // totalCount and locationCount count session-exercise entries, so an exercise added twice
        // to one session counts twice. With `>=`, a later-iterated session with an equal startedAt
        // takes over the last-used time, and a blank hint never replaces a summary already kept.
        val allSessions = dao.getAllSessionsWithDetails()

        val totalCount = mutableMapOf<String, Int>()
        val locationCount = mutableMapOf<String, Int>()
        val lastAtAnyLoc = mutableMapOf<String, Long>()
        val lastAtCurrentLoc = mutableMapOf<String, Long>()
        val summaryAtAnyLoc = mutableMapOf<String, String>()
        val summaryAtCurrentLoc = mutableMapOf<String, String>()

        allSessions.forEach { swd ->
            val isCurrentLocation = currentLocationId != null &&
                swd.session.locationId == currentLocationId
            swd.exercises.forEach { se ->
                val exerciseId = se.exercise.id
                val allSets = se.orderedSets
                if (allSets.isEmpty()) return@forEach

                totalCount[exerciseId] = (totalCount[exerciseId] ?: 0) + 1

                val typicalHint = formatTypicalSetSummary(se.exercise.type, allSets)
                if (isCurrentLocation) {
                    locationCount[exerciseId] = (locationCount[exerciseId] ?: 0) + 1
                    val prevHere = lastAtCurrentLoc[exerciseId] ?: 0L
                    if (swd.session.startedAt >= prevHere) {
                        lastAtCurrentLoc[exerciseId] = swd.session.startedAt
                        if (typicalHint.isNotBlank()) summaryAtCurrentLoc[exerciseId] = typicalHint
                    }
                }
                val prevAny = lastAtAnyLoc[exerciseId] ?: 0L
                if (swd.session.startedAt >= prevAny) {
                    lastAtAnyLoc[exerciseId] = swd.session.startedAt
                    if (typicalHint.isNotBlank()) summaryAtAnyLoc[exerciseId] = typicalHint
                }
            }
        }

        val result = mutableMapOf<String, ExerciseUsageStat>()
        for (exerciseId in totalCount.keys) {
            // The summary from the current location is preferred over the one from any location;
            // an empty string is used when neither exists.
            val summary = summaryAtCurrentLoc[exerciseId] ?: summaryAtAnyLoc[exerciseId] ?: ""
            result[exerciseId] = ExerciseUsageStat(
                exerciseId = exerciseId,
                totalCount = totalCount[exerciseId] ?: 0,
                locationCount = locationCount[exerciseId] ?: 0,
                lastUsedAt = lastAtAnyLoc[exerciseId] ?: 0L,
                lastUsedAtLocation = lastAtCurrentLoc[exerciseId] ?: 0L,
                lastSummary = summary,
            )
        }
        return result
    }

    /**
     * Produces a short "what I usually do" summary from a list of sets for a
     * single exercise at a single past session, formatted for type-aware display:
     *
     *   WEIGHTED / ASSISTED → "150lb × 8" (heaviest weight, its reps)
     *   BODYWEIGHT → "3×15" (set count × max reps) OR "4 sets" (no reps logged)
     *   CARDIO    → "3.5 mi · 32m" (distance + duration)
     */
    private fun formatTypicalSetSummary(type: ExerciseType, sets: List<SetEntryEntity>): String {
        if (sets.isEmpty()) return ""
        return when (type) {
            ExerciseType.BODYWEIGHT -> {
                val maxReps = sets.mapNotNull { it.reps }.maxOrNull()
                if (maxReps != null) "${sets.size}×$maxReps" else "${sets.size} sets"
            }
            ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
                // Use the heaviest set, falling back to the last one.
                val top = sets.maxByOrNull { it.rawWeightLbs ?: 0.0 } ?: sets.last()
                val weight = top.rawWeightLbs?.let { AutoPopulateEngine.fmtNum(it) }
                val reps = top.reps
                when {
                    weight != null && reps != null -> "${weight}lb × $reps"
                    weight != null -> "${weight}lb"
                    reps != null -> "$reps reps"
                    else -> "${sets.size} sets"
                }
            }
            ExerciseType.CARDIO -> {
                val last = sets.last()
                // No "X sets" fallback: cardio shows distance and duration, or nothing.
                val dist = last.distanceMiles?.takeIf { it > 0.0 }?.let { "${AutoPopulateEngine.fmtNum(it)} mi" }
                // Whole minutes, at least 1: 30 s gives "1m" and 1920 s gives "32m". Zero distance
                // or duration is omitted, so the result may be "".
                val dur = last.durationSeconds?.takeIf { it > 0 }
                    ?.let { "${(it / 60).coerceAtLeast(1)}m" }
                listOfNotNull(dist, dur).joinToString(" · ")
            }
        }
    }

    fun observeRoutinesWithItems(): Flow<List<RoutineWithItems>> = dao.observeRoutinesWithItems()

    suspend fun getRoutinesWithItems(): List<RoutineWithItems> = dao.getRoutinesWithItems()

    suspend fun getRoutineWithItems(routineId: String): RoutineWithItems? =
        dao.getRoutineWithItems(routineId)

    suspend fun getAllRoutines(): List<RoutineEntity> = dao.getAllRoutines()

    suspend fun getAllRoutineItems(): List<RoutineItemEntity> = dao.getAllRoutineItems()

    /**
     * Reuses existingId when given. For an existing routine, its items are deleted and replaced
     * wholesale by `items`.
     */
    suspend fun saveRoutine(
        existingId: String?,
        name: String,
        kind: RoutineKind = RoutineKind.WORKOUT,
        scheduledDaysMask: Int,
        targetPerWeek: Int,
        targetDistanceMiles: Double? = null,
        targetDurationMinutes: Int? = null,
        targetPaceSecondsPerMile: Int? = null,
        items: List<RoutineItemEntity>,
    ): RoutineEntity = db.withTransaction {
        val now = System.currentTimeMillis()
        // The days mask is kept to 7 bits (0..127). targetPerWeek ≤ 0 becomes 0, otherwise it is
        // clamped to 1..7, so 9 becomes 7. Non-positive distance, duration and pace targets are
        // stored as null.
        val existing = existingId?.let { dao.getRoutineWithItems(it)?.routine }
        val routine = RoutineEntity(
            id = existingId ?: UUID.randomUUID().toString(),
            name = name.trim(),
            kind = kind.name,
            scheduledDaysMask = scheduledDaysMask.coerceIn(0, 127),
            targetPerWeek = if (targetPerWeek <= 0) 0 else targetPerWeek.coerceIn(1, 7),
            targetDistanceMiles = targetDistanceMiles?.takeIf { it > 0.0 },
            targetDurationMinutes = targetDurationMinutes?.takeIf { it > 0 },
            targetPaceSecondsPerMile = targetPaceSecondsPerMile?.takeIf { it > 0 },
            sortOrder = existing?.sortOrder ?: 0,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
        )
        dao.upsertRoutine(routine)

        if (existingId != null) {
            dao.deleteRoutineItemsForRoutine(existingId)
            dao.upsertRoutineItems(items)
        } else {
            dao.upsertRoutineItems(items)
        }
        routine
    }

    /**
     * sortOrder is the position in the list. Unknown ids are skipped but still use up their index,
     * so [a, unknown, b] gives a=0 and b=2. Routines not listed keep their current order.
     */
    suspend fun reorderRoutines(orderedRoutineIds: List<String>) {
        db.withTransaction {
            val routinesById = dao.getAllRoutines().associateBy { it.id }
            val now = System.currentTimeMillis()
            val updated = orderedRoutineIds.mapIndexedNotNull { index, id ->
                routinesById[id]?.copy(sortOrder = index, updatedAt = now)
            }
            if (updated.isNotEmpty()) {
                dao.upsertRoutines(updated)
            }
        }
    }

    suspend fun deleteRoutine(routine: RoutineEntity) {
        dao.deleteRoutine(routine)
    }

    /**
     * The routine is written before its items.
     */
    suspend fun restoreRoutineWithItems(details: RoutineWithItems) {
        db.withTransaction {
            dao.upsertRoutine(details.routine)
            if (details.items.isNotEmpty()) {
                dao.upsertRoutineItems(details.items)
            }
        }
    }

    // ─── Run records (Health Connect sync) ────────────────────────────────────

    fun observeRunRecords(): Flow<List<RunRecordEntity>> = dao.observeRunRecords()

    suspend fun getAllRunRecords(): List<RunRecordEntity> = dao.getAllRunRecords()

    suspend fun getRunRecordById(id: String): RunRecordEntity? = dao.getRunRecordById(id)

    suspend fun getRunRecordByHealthConnectId(hcId: String): RunRecordEntity? =
        dao.getRunRecordByHealthConnectId(hcId)

    suspend fun saveRunRecord(record: RunRecordEntity) {
        dao.upsertRunRecord(record)
    }

    suspend fun deleteRunRecord(record: RunRecordEntity) {
        dao.deleteRunRecord(record)
    }

    suspend fun exportAllSessionsWithDetails(): List<WorkoutSessionWithDetails> =
        dao.getAllSessionsWithDetails()

    suspend fun getAllEquipmentProfiles(): List<EquipmentProfileEntity> =
        dao.getAllEquipmentProfiles()

    suspend fun getAllSessionExercises(): List<SessionExerciseEntity> =
        dao.getAllSessionExercises()

    suspend fun getAllSets(): List<SetEntryEntity> = dao.getAllSets()

    suspend fun getAllSessions(): List<WorkoutSessionEntity> = dao.getAllSessions()

    /**
     * Everything is cleared children first, then parents, and reinserted parents first, then
     * children, in one transaction; if any step fails, the previous data remains.
     */
    suspend fun replaceAllData(
        locations: List<LocationEntity>,
        exercises: List<ExerciseEntity>,
        profiles: List<EquipmentProfileEntity>,
        sessions: List<WorkoutSessionEntity>,
        sessionExercises: List<SessionExerciseEntity>,
        sets: List<SetEntryEntity>,
        routines: List<RoutineEntity> = emptyList(),
        routineItems: List<RoutineItemEntity> = emptyList(),
        runRecords: List<RunRecordEntity> = emptyList(),
    ) {
        db.withTransaction {
            dao.clearRunRecords()
            dao.clearSets()
            dao.clearSessionExercises()
            dao.clearSessions()
            dao.clearRoutineItems()
            dao.clearRoutines()
            dao.clearEquipmentProfiles()
            dao.clearExercises()
            dao.clearLocations()

            dao.upsertLocations(locations)
            dao.upsertExercises(exercises)
            dao.upsertEquipmentProfiles(profiles)
            dao.upsertRoutines(routines)
            dao.upsertRoutineItems(routineItems)
            dao.upsertSessions(sessions)
            dao.upsertSessionExercises(sessionExercises)
            dao.upsertSets(sets)
            dao.upsertRunRecords(runRecords)
        }
    }
}
