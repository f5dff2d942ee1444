/*
 * Defines the on-device Room database of nine entity tables at schema version 7, exposes one DAO,
 * and supplies hand-written migrations that step an older database file from version 1 up to 7.
 * getInstance lazily builds one shared instance and registers all six migrations, so Room can
 * chain them in order. For example, a version 3 file runs 3→4, 4→5, 5→6 and 6→7 on open. Column
 * types that SQLite cannot store directly go through Converters.
 */
package com.exercise.setlog.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity

/**
 * The version must equal the end version of the last registered migration. If it is raised without
 * adding a matching Migration to the builder, Room throws when an older file is opened, because no
 * fallback is configured.
 */
@Database(
    entities = [
        ExerciseEntity::class,
        EquipmentProfileEntity::class,
        LocationEntity::class,
        WorkoutSessionEntity::class,
        SessionExerciseEntity::class,
        SetEntryEntity::class,
        RoutineEntity::class,
        RoutineItemEntity::class,
        RunRecordEntity::class
    ],
    version = 7,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class SetLogDatabase : RoomDatabase() {
    abstract fun dao(): SetLogDao

    companion object {
        /**
         * SQLite needs a default to add a NOT NULL column, so each default here is what every
         * existing row receives.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE locations ADD COLUMN defaultCableMultiplier REAL NOT NULL DEFAULT 1.0")
                // The default text equals the EquipmentCategory.FREE_WEIGHT constant name.
                db.execSQL("ALTER TABLE exercises ADD COLUMN equipmentCategory TEXT NOT NULL DEFAULT 'FREE_WEIGHT'")
                db.execSQL("ALTER TABLE session_exercises ADD COLUMN machineName TEXT NOT NULL DEFAULT ''")
                // SQLite cannot alter a primary key in place, so the table is rebuilt. The new key
                // adds machineName, which lets one exercise at one location hold several profiles.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS equipment_profiles_new (
                        exerciseId TEXT NOT NULL,
                        locationId TEXT NOT NULL,
                        machineName TEXT NOT NULL,
                        weightMultiplier REAL NOT NULL,
                        weightOffsetLbs REAL NOT NULL,
                        weightStep REAL NOT NULL,
                        settings TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(exerciseId, locationId, machineName),
                        FOREIGN KEY(exerciseId) REFERENCES exercises(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(locationId) REFERENCES locations(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Every copied row gets an empty machineName, the same value given to
                // session_exercises.machineName above, and a zero weightOffsetLbs. Copied rows
                // therefore collide only if two old rows shared both exerciseId and locationId.
                db.execSQL(
                    """
                    INSERT INTO equipment_profiles_new (
                        exerciseId, locationId, machineName, weightMultiplier, weightOffsetLbs, weightStep, settings, updatedAt
                    )
                    SELECT exerciseId, locationId, '', weightMultiplier, 0.0, weightStep, settings, updatedAt
                    FROM equipment_profiles
                    """.trimIndent()
                )
                // The old table is dropped only after the new one is fully populated. Its index is
                // recreated after the rename, because dropping a table removes its indexes. The
                // index name must match what Room derives from the entity, or schema validation
                // fails on open.
                db.execSQL("DROP TABLE equipment_profiles")
                db.execSQL("ALTER TABLE equipment_profiles_new RENAME TO equipment_profiles")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_equipment_profiles_locationId ON equipment_profiles(locationId)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // routineId is nullable with no default, so existing sessions stay unlinked
                // (NULL). routineNameSnapshot is filled with an empty string.
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN routineId TEXT")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN routineNameSnapshot TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE session_exercises ADD COLUMN routineItemId TEXT")
                // routines is created before routine_items, which references it. Deleting a
                // routine or an exercise cascades to its items.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS routines (
                        id TEXT NOT NULL,
                        name TEXT NOT NULL,
                        sortOrder INTEGER NOT NULL,
                        scheduledDaysMask INTEGER NOT NULL,
                        targetPerWeek INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(id)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS routine_items (
                        id TEXT NOT NULL,
                        routineId TEXT NOT NULL,
                        sortOrder INTEGER NOT NULL,
                        exerciseId TEXT,
                        muscleGroup TEXT,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(id),
                        FOREIGN KEY(routineId) REFERENCES routines(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(exerciseId) REFERENCES exercises(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // These indexes on the foreign-key columns carry the names Room expects for the
                // RoutineItemEntity indexes.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_routine_items_routineId ON routine_items(routineId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_routine_items_exerciseId ON routine_items(exerciseId)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A run optionally points at a session and a set entry. ON DELETE SET NULL keeps
                // the run row when either of those is deleted. isOutdoor is stored as an INTEGER,
                // and the route and splits are held as JSON text.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS run_records (
                        id TEXT NOT NULL,
                        sessionId TEXT,
                        setEntryId TEXT,
                        isOutdoor INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        startedAt INTEGER NOT NULL,
                        finishedAt INTEGER NOT NULL,
                        movingDurationSeconds INTEGER NOT NULL,
                        distanceMiles REAL NOT NULL,
                        elevationGainFeet REAL NOT NULL,
                        elevationLossFeet REAL NOT NULL,
                        avgInclinePercent REAL,
                        avgHeartRateBpm INTEGER,
                        maxHeartRateBpm INTEGER,
                        peakSpeedMph REAL,
                        calories INTEGER,
                        routePointsJson TEXT NOT NULL,
                        splitsJson TEXT NOT NULL,
                        source TEXT NOT NULL,
                        healthConnectRecordId TEXT,
                        notes TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(id),
                        FOREIGN KEY(sessionId) REFERENCES workout_sessions(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(setEntryId) REFERENCES set_entries(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // The startedAt and healthConnectRecordId indexes exist alongside the foreign-key
                // ones, and each name must match the entity's declared indexes.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_run_records_sessionId ON run_records(sessionId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_run_records_setEntryId ON run_records(setEntryId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_run_records_startedAt ON run_records(startedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_run_records_healthConnectRecordId ON run_records(healthConnectRecordId)")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing routines get kind 'WORKOUT'. Every target column added here is
                // nullable, so rows that were already present read NULL for each target.
                db.execSQL("ALTER TABLE routines ADD COLUMN kind TEXT NOT NULL DEFAULT 'WORKOUT'")
                db.execSQL("ALTER TABLE routines ADD COLUMN targetDistanceMiles REAL")
                db.execSQL("ALTER TABLE routines ADD COLUMN targetDurationMinutes INTEGER")
                db.execSQL("ALTER TABLE routines ADD COLUMN targetPaceSecondsPerMile INTEGER")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetSets INTEGER")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetReps INTEGER")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetWeightLbs REAL")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetDistanceMiles REAL")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetDurationMinutes INTEGER")
                db.execSQL("ALTER TABLE routine_items ADD COLUMN targetPaceSecondsPerMile INTEGER")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Coordinates are nullable, so sessions recorded before this version have none.
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN latitude REAL")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN longitude REAL")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing set entries receive an empty note, which satisfies the NOT NULL
                // constraint.
                db.execSQL("ALTER TABLE set_entries ADD COLUMN note TEXT NOT NULL DEFAULT ''")
            }
        }

        @Volatile
        private var INSTANCE: SetLogDatabase? = null

        /**
         * Double-checked locking: the first null check skips the lock once the instance exists.
         * The second check, inside synchronized, stops two racing threads from each building a
         * database. The builder receives applicationContext, so the singleton does not keep the
         * caller's context alive.
         */
        fun getInstance(context: Context): SetLogDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SetLogDatabase::class.java,
                    "setlog.db"
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7
                    )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
