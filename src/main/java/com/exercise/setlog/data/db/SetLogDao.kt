/*
 * Room data-access interface for the workout log: sessions with their exercises and sets,
 * locations, exercises, routines, run records and equipment profiles. Flow-returning queries
 * re-emit whenever their tables change, while suspend variants read once. The session-with-details
 * and routine-with-items reads are marked @Transaction, so a parent row and its related rows come
 * from one consistent read. Writes come as @Upsert, REPLACE or IGNORE inserts, @Update, @Delete
 * and plain SQL UPDATE and DELETE statements, and each table has a get-all and a clear query for
 * whole-table work.
 */
package com.exercise.setlog.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import kotlinx.coroutines.flow.Flow

@Dao
interface SetLogDao {
    @Transaction
    @Query("SELECT * FROM workout_sessions ORDER BY startedAt DESC")
    fun observeAllSessionsWithDetails(): Flow<List<WorkoutSessionWithDetails>>

    @Transaction
    @Query("SELECT * FROM workout_sessions ORDER BY startedAt DESC")
    suspend fun getAllSessionsWithDetails(): List<WorkoutSessionWithDetails>

    /**
     * Emits null when no session has this id, including after the session is deleted.
     */
    @Transaction
    @Query("SELECT * FROM workout_sessions WHERE id = :sessionId")
    fun observeSessionWithDetails(sessionId: String): Flow<WorkoutSessionWithDetails?>

    @Transaction
    @Query("SELECT * FROM workout_sessions WHERE id = :sessionId")
    suspend fun getSessionWithDetails(sessionId: String): WorkoutSessionWithDetails?

    @Query("SELECT * FROM workout_sessions WHERE finishedAt IS NULL LIMIT 1")
    fun observeActiveSession(): Flow<WorkoutSessionEntity?>

    /**
     * A session counts as active while finishedAt is null; with no ORDER BY, LIMIT 1 returns an
     * unspecified one if several are open.
     */
    @Query("SELECT * FROM workout_sessions WHERE finishedAt IS NULL LIMIT 1")
    suspend fun getActiveSession(): WorkoutSessionEntity?

    @Query("SELECT * FROM locations ORDER BY name ASC")
    fun observeLocations(): Flow<List<LocationEntity>>

    /**
     * Returns null when no location has this id.
     */
    @Query("SELECT * FROM locations WHERE id = :id")
    suspend fun getLocationById(id: String): LocationEntity?

    @Query("SELECT * FROM locations WHERE name = :name LIMIT 1")
    suspend fun getLocationByName(name: String): LocationEntity?

    @Query("SELECT * FROM locations ORDER BY name ASC")
    suspend fun getAllLocations(): List<LocationEntity>

    /**
     * IGNORE skips any row whose key already exists, so stored rows, including edited ones, stay
     * untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertExercisesIgnore(exercises: List<ExerciseEntity>)

    @Query("SELECT * FROM exercises ORDER BY name ASC")
    fun observeExercises(): Flow<List<ExerciseEntity>>

    @Query("SELECT * FROM exercises WHERE id = :id")
    suspend fun getExerciseById(id: String): ExerciseEntity?

    @Query("SELECT * FROM exercises WHERE name = :name LIMIT 1")
    suspend fun getExerciseByName(name: String): ExerciseEntity?

    @Query("SELECT * FROM exercises ORDER BY name ASC")
    suspend fun getAllExercises(): List<ExerciseEntity>

    @Update
    suspend fun updateExercise(exercise: ExerciseEntity)


    @Transaction @Query("SELECT * FROM routines ORDER BY name ASC") fun observeRoutinesWithItems(): Flow<List<RoutineWithItems>>
    @Transaction @Query("SELECT * FROM routines ORDER BY name ASC") suspend fun getRoutinesWithItems(): List<RoutineWithItems>
    /**
     * Returns null when no routine has this id.
     */
    @Transaction @Query("SELECT * FROM routines WHERE id = :routineId") suspend fun getRoutineWithItems(routineId: String): RoutineWithItems?
    /**
     * These upserts update an existing row in place. REPLACE would delete it first, and the ON
     * DELETE actions of the rows that point at it would run (profiles, routine items, run links).
     */
    @Upsert suspend fun upsertLocation(location: LocationEntity)
    @Upsert suspend fun upsertLocations(locations: List<LocationEntity>)
    @Upsert suspend fun upsertExercise(exercise: ExerciseEntity)
    @Upsert suspend fun upsertExercises(exercises: List<ExerciseEntity>)
    @Upsert suspend fun upsertSession(session: WorkoutSessionEntity)
    @Upsert suspend fun upsertSessions(sessions: List<WorkoutSessionEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSessionExercise(sessionExercise: SessionExerciseEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSessionExercises(sessionExercises: List<SessionExerciseEntity>)
    @Upsert suspend fun upsertSet(set: SetEntryEntity)
    @Upsert suspend fun upsertSets(sets: List<SetEntryEntity>)
    @Upsert suspend fun upsertRoutine(routine: RoutineEntity)
    @Upsert suspend fun upsertRoutines(routines: List<RoutineEntity>)
    /**
     * This call only adds or overwrites items by key, so replacing a routine's whole item list
     * needs deleteRoutineItemsForRoutine first, or removed items would remain.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertRoutineItems(items: List<RoutineItemEntity>)

    /**
     * Removes every item of one routine and does nothing when it has none.
     */
    @Query("DELETE FROM routine_items WHERE routineId = :routineId") suspend fun deleteRoutineItemsForRoutine(routineId: String)
    @Delete suspend fun deleteSession(session: WorkoutSessionEntity)
    @Delete suspend fun deleteSessionExercise(sessionExercise: SessionExerciseEntity)
    @Delete suspend fun deleteSet(set: SetEntryEntity)
    @Delete suspend fun deleteRoutine(routine: RoutineEntity)
    @Delete suspend fun deleteLocation(location: LocationEntity)

    /**
     * Writes the location link and its name snapshot in one statement and stamps updatedAt with
     * the caller's time; an unknown sessionId changes no row.
     */
    @Query("UPDATE workout_sessions SET locationId = :locationId, locationNameSnapshot = :locationNameSnapshot, updatedAt = :updatedAt WHERE id = :sessionId")
    suspend fun assignLocationToSession(sessionId: String, locationId: String, locationNameSnapshot: String, updatedAt: Long)

    /**
     * A session with only one of the two coordinates is excluded, as is any session already linked
     * to a location.
     */
    @Query("SELECT * FROM workout_sessions WHERE latitude IS NOT NULL AND longitude IS NOT NULL AND locationId IS NULL")
    suspend fun getUnassignedSessionsWithCoordinates(): List<WorkoutSessionEntity>

    /**
     * Oldest first, unlike the detail queries, which list newest first.
     */
    @Query("SELECT * FROM workout_sessions ORDER BY startedAt ASC")
    suspend fun getAllSessions(): List<WorkoutSessionEntity>

    @Query("SELECT * FROM session_exercises WHERE id = :id")
    suspend fun getSessionExerciseById(id: String): SessionExerciseEntity?

    @Query("SELECT * FROM session_exercises WHERE sessionId = :sessionId ORDER BY sortOrder ASC")
    suspend fun getSessionExercises(sessionId: String): List<SessionExerciseEntity>

    /**
     * Sorted by session and then sortOrder, so each session's exercises come out next to each
     * other and in order.
     */
    @Query("SELECT * FROM session_exercises ORDER BY sessionId ASC, sortOrder ASC")
    suspend fun getAllSessionExercises(): List<SessionExerciseEntity>

    @Query("SELECT * FROM set_entries WHERE sessionExerciseId = :sessionExerciseId ORDER BY setIndex ASC")
    suspend fun getSetsForSessionExercise(sessionExerciseId: String): List<SetEntryEntity>

    /**
     * Sorted by session exercise and then setIndex, so each exercise's sets are grouped in order.
     */
    @Query("SELECT * FROM set_entries ORDER BY sessionExerciseId ASC, setIndex ASC")
    suspend fun getAllSets(): List<SetEntryEntity>

    /**
     * Most recently updated first, unlike the name-ordered routine-with-items reads.
     */
    @Query("SELECT * FROM routines ORDER BY updatedAt DESC")
    suspend fun getAllRoutines(): List<RoutineEntity>

    /**
     * Items are grouped by routine, in sortOrder order.
     */
    @Query("SELECT * FROM routine_items ORDER BY routineId ASC, sortOrder ASC")
    suspend fun getAllRoutineItems(): List<RoutineItemEntity>

    /**
     * Each clear empties one whole table; the ON DELETE actions noted above also run here, so
     * clearing a referenced table can affect the rows that point at it.
     */
    @Query("DELETE FROM workout_sessions") suspend fun clearSessions()
    @Query("DELETE FROM session_exercises") suspend fun clearSessionExercises()
    @Query("DELETE FROM set_entries") suspend fun clearSets()
    @Query("DELETE FROM routines") suspend fun clearRoutines()
    @Query("DELETE FROM routine_items") suspend fun clearRoutineItems()
    @Query("DELETE FROM locations") suspend fun clearLocations()
    @Query("DELETE FROM exercises") suspend fun clearExercises()
    /**
     * Returns 0 for an empty table.
     */
    @Query("SELECT COUNT(*) FROM exercises") suspend fun countExercises(): Int

    /**
     * REPLACE removes a conflicting run record before inserting the new one rather than updating
     * it in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRunRecord(record: RunRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRunRecords(records: List<RunRecordEntity>)

    @Query("SELECT * FROM run_records ORDER BY startedAt DESC")
    fun observeRunRecords(): Flow<List<RunRecordEntity>>

    @Query("SELECT * FROM run_records ORDER BY startedAt DESC")
    suspend fun getAllRunRecords(): List<RunRecordEntity>

    /**
     * Returns null when no run record has this id.
     */
    @Query("SELECT * FROM run_records WHERE id = :id")
    suspend fun getRunRecordById(id: String): RunRecordEntity?

    @Query("SELECT * FROM run_records WHERE healthConnectRecordId = :hcId LIMIT 1")
    suspend fun getRunRecordByHealthConnectId(hcId: String): RunRecordEntity?

    @Delete
    suspend fun deleteRunRecord(record: RunRecordEntity)

    /**
     * Empties the whole run_records table.
     */
    @Query("DELETE FROM run_records")
    suspend fun clearRunRecords()

    // ── Equipment Profiles ────────────────────────────────────────────────────

    /** Global profile (machineName = ""). */
    @Query("SELECT * FROM equipment_profiles WHERE exerciseId = :exerciseId AND locationId = :locationId AND machineName = :machineName LIMIT 1")
    suspend fun getEquipmentProfile(exerciseId: String, locationId: String, machineName: String = ""): EquipmentProfileEntity?

    @Query("SELECT * FROM equipment_profiles WHERE exerciseId = :exerciseId AND locationId = :locationId AND machineName = :machineName LIMIT 1")
    fun observeEquipmentProfile(exerciseId: String, locationId: String, machineName: String = ""): Flow<EquipmentProfileEntity?>

    /** Machine-specific profiles for the same exercise at the same location. */
    @Query("SELECT * FROM equipment_profiles WHERE exerciseId = :exerciseId AND locationId = :locationId AND machineName != '' ORDER BY machineName ASC")
    suspend fun getEquipmentProfilesForExerciseAtLocation(exerciseId: String, locationId: String): List<EquipmentProfileEntity>

    /**
     * Ordered by location, exercise and then machine name; an empty name sorts first, so within
     * each pair the global profile comes before the machine-specific ones.
     */
    @Query("SELECT * FROM equipment_profiles ORDER BY locationId ASC, exerciseId ASC, machineName ASC")
    fun observeAllEquipmentProfiles(): Flow<List<EquipmentProfileEntity>>

    @Query("SELECT * FROM equipment_profiles ORDER BY locationId ASC, exerciseId ASC, machineName ASC")
    suspend fun getAllEquipmentProfiles(): List<EquipmentProfileEntity>

    /**
     * REPLACE removes a profile that conflicts with the new row before inserting, so a profile
     * with the same key is overwritten as a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEquipmentProfile(profile: EquipmentProfileEntity)

    /**
     * Deletes by primary key only.
     */
    @Delete
    suspend fun deleteEquipmentProfile(profile: EquipmentProfileEntity)

    /**
     * Applies the same REPLACE rule to each profile in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEquipmentProfiles(profiles: List<EquipmentProfileEntity>)

    @Query("DELETE FROM equipment_profiles")
    suspend fun clearEquipmentProfiles()

    /**
     * Both coordinates are nullable, so passing null clears them; locationId is left unchanged.
     */
    @Query("UPDATE workout_sessions SET latitude = :latitude, longitude = :longitude, updatedAt = :updatedAt WHERE id = :sessionId")
    suspend fun updateSessionCoordinates(sessionId: String, latitude: Double?, longitude: Double?, updatedAt: Long)
}
