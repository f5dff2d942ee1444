/*
 * Holds a fixed library of starter exercises and answers two questions about any exercise name:
 * which equipment category it likely uses and whether it has adjustable setup settings. The
 * private seed list is the single source: buildEntities turns each seed into a stored row, and a
 * lowercased name-to-equipment map built from it lets both helpers recognise library names before
 * falling back to type rules or keyword matching. Custom names that match no seed go through
 * substring checks on the lowercased name, so wording alone decides their result.
 */
package com.exercise.setlog.data.db

import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType

/** Built-in starter exercise library and equipment inference helpers */
object StarterExercises {
    /**
     * One library entry before it becomes a row; omitted arguments fall back to a weighted
     * free-weight exercise with 90 seconds of rest, and aliases stay a single comma-separated
     * string passed through unparsed.
     */
    private data class Seed(
        val name: String,
        val aliases: String = "",
        val type: ExerciseType = ExerciseType.WEIGHTED,
        val equipment: EquipmentCategory = EquipmentCategory.FREE_WEIGHT,
        val restSec: Int = 90
    )

    /**
     * List order is the order of the rows buildEntities returns. Type and equipment are set
     * independently, so Plank is CARDIO by type but BODYWEIGHT by equipment. Aliases may repeat
     * across entries, as "cable row" does on both cable rows, so nothing here treats an alias as a
     * unique key. Rest values in this list run from 45 to 180.
     */
    private val seeds = listOf(
        // ── Back ──────────────────────────────────────────────
        Seed("Pull Ups", "pullup,pull-ups,chinups", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 120),
        Seed("Pull Up Assist", "assisted pull ups,pullup assist,assisted pullup", type = ExerciseType.ASSISTED, equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Chin Ups", "chinup,chin-ups", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 120),
        Seed("High Cable Row", "cable row,high row", equipment = EquipmentCategory.CABLE, restSec = 90),
        Seed("Seated Cable Row", "low cable row,cable row", equipment = EquipmentCategory.CABLE, restSec = 90),
        Seed("Face Pulls", "face pull,cable face pull", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Lat Pulldown", "lat pd,pulldown,cable pulldown", equipment = EquipmentCategory.CABLE, restSec = 90),
        Seed("Single Arm Lat Pulldown", "one arm pulldown", equipment = EquipmentCategory.CABLE, restSec = 75),
        Seed("Barbell Row", "bent over row,bb row,pendlay row", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Dumbbell Row", "db row,one arm db row,single arm row", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Chest Supported Row", "t-bar row,incline db row", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Machine Row", "seated machine row", equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Straight Arm Pulldown", "lat pullover,cable pullover", equipment = EquipmentCategory.CABLE, restSec = 75),
        Seed("Back Extension", "hyperextension,45 degree back extension", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Shrugs", "dumbbell shrugs,barbell shrugs", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        // ── Chest ─────────────────────────────────────────────
        Seed("Chest Press", "machine chest press,seated chest press", equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Incline Chest Press", "incline machine chest press,plate loaded incline press,hammer strength incline", equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Bench Press", "bp,flat bench,barbell bench press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 150),
        Seed("Incline Bench Press", "incline bp,incline barbell press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Decline Bench Press", "decline press,decline chest press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Dumbbell Bench Press", "db bench,flat db press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Incline Dumbbell Press", "incline db press,incline db bench", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Dips", "chest dips,parallel bar dips", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 120),
        Seed("Dip Assist", "assisted dips", type = ExerciseType.ASSISTED, equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Push Ups", "pushup,push-ups", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 75),
        Seed("Cable Fly", "cable chest fly,cable crossover,pec fly", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Pec Deck", "machine fly,chest fly machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Dumbbell Fly", "db fly,chest fly", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        // ── Shoulders ─────────────────────────────────────────
        Seed("Overhead Press", "ohp,shoulder press,military press,db shoulder press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Seated Dumbbell Press", "seated ohp,db overhead press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Machine Shoulder Press", "shoulder press machine", equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Arnold Press", "arnold db press", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Lateral Raises", "lat raise,side raise,db lateral raise,side lateral raise", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Cable Lateral Raise", "cable side raise", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Machine Lateral Raise", "lateral raise machine,side delt machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Chest Supported Rear Delt Fly", "rear delt fly,reverse fly,rear delt", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Reverse Pec Deck", "rear delt machine,reverse fly machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Cable Rear Delt Fly", "cable reverse fly", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Front Raises", "front raise,db front raise", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Upright Row", "cable upright row,barbell upright row", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 75),
        // ── Triceps ───────────────────────────────────────────
        Seed("Tricep Cables", "tricep pushdown,cable pushdown,rope pushdown,tricep extension", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Single Arm Tricep Pushdown", "one arm tricep pushdown,single arm cable tricep", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Overhead Tricep Extension", "cable overhead tricep,french press,skullcrushers", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Machine Tricep Extension", "seated tricep extension,tricep extension machine,tricep pressdown machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Machine Tricep Dip", "seated dip machine,dip machine,tricep dip machine", equipment = EquipmentCategory.MACHINE, restSec = 75),
        Seed("Skull Crushers", "ez bar skull crusher,lying tricep extension", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 75),
        Seed("Close Grip Bench Press", "cgbp", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        // ── Biceps ────────────────────────────────────────────
        Seed("Bicep Curls", "db curl,dumbbell curl,barbell curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("EZ Bar Curl", "ez curl,barbell bicep curl,cambered bar curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Hammer Curls", "hammer curl,db hammer curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Incline Dumbbell Curl", "incline curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Incline Hammer Curl", "incline db hammer curl,incline hammer curls", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Preacher Curl", "machine preacher curl,ez bar preacher curl", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Preacher Hammer Curl", "preacher hammer curls,db preacher hammer curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Cable Bicep Curl", "cable curl,rope hammer curl", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Bayesian Cable Curl", "behind the back cable curl,single arm cable curl", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Concentration Curl", "db concentration curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Reverse Curl", "ez bar reverse curl,reverse grip curl,brachioradialis curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 60),
        Seed("Wrist Curls", "forearm curl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 45),
        // ── Legs ──────────────────────────────────────────────
        Seed("Squat", "back squat,barbell squat,bb squat", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 180),
        Seed("Front Squat", "barbell front squat", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 150),
        Seed("Goblet Squat", "db goblet squat", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Hack Squat", "machine hack squat", equipment = EquipmentCategory.MACHINE, restSec = 120),
        Seed("Smith Machine Squat", "smith squat", equipment = EquipmentCategory.MACHINE, restSec = 120),
        Seed("Leg Press", "45 degree leg press,sled leg press", equipment = EquipmentCategory.MACHINE, restSec = 120),
        Seed("Single Leg Press", "one leg press,unilateral leg press", equipment = EquipmentCategory.MACHINE, restSec = 90),
        Seed("Deadlift", "dl,conventional deadlift,barbell deadlift", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 180),
        Seed("Romanian Deadlift", "rdl,stiff leg deadlift,db rdl", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Bulgarian Split Squat", "bss,split squat,rear foot elevated split squat", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Lunges", "walking lunges,reverse lunges,db lunges", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        Seed("Step Ups", "db step up", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 75),
        Seed("Leg Extension", "quad extension,leg ext", equipment = EquipmentCategory.MACHINE, restSec = 75),
        Seed("Seated Leg Curl", "hamstring curl,leg curl", equipment = EquipmentCategory.MACHINE, restSec = 75),
        Seed("Lying Leg Curl", "prone leg curl", equipment = EquipmentCategory.MACHINE, restSec = 75),
        Seed("Hip Thrust", "barbell hip thrust,glute bridge", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 120),
        Seed("Hip Abduction", "abductor machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Hip Adduction", "adductor machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Standing Calf Raise", "calf raise,machine calf raise", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Seated Calf Raise", "seated calves", equipment = EquipmentCategory.MACHINE, restSec = 60),
        // ── Core ──────────────────────────────────────────────
        Seed("Decline Sit Ups", "decline sit-ups,decline situps,decline crunch,decline ab bench", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Hanging Leg Raise", "leg raises,hlr,hanging knee raise", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Captain's Chair Leg Raise", "captains chair,roman chair leg raise,vertical knee raise", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Cable Crunch", "kneeling cable crunch,ab crunch", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Machine Crunch", "ab crunch machine,seated ab crunch,abdominal crunch machine", equipment = EquipmentCategory.MACHINE, restSec = 60),
        Seed("Cable Woodchopper", "woodchop,cable chop,rotational chop", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Ab Wheel Rollout", "ab wheel,ab roller", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Plank", "front plank", type = ExerciseType.CARDIO, equipment = EquipmentCategory.BODYWEIGHT, restSec = 60),
        Seed("Side Plank", "lateral plank", type = ExerciseType.CARDIO, equipment = EquipmentCategory.BODYWEIGHT, restSec = 45),
        Seed("Pallof Press", "cable pallof press", equipment = EquipmentCategory.CABLE, restSec = 60),
        Seed("Russian Twists", "weighted russian twist", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 45),
        Seed("Dead Bug", "dead bugs", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 45),
        Seed("Crunches", "ab crunch,floor crunch", type = ExerciseType.BODYWEIGHT, equipment = EquipmentCategory.BODYWEIGHT, restSec = 45),
        Seed("Farmers Carry", "farmers walk", equipment = EquipmentCategory.FREE_WEIGHT, restSec = 90),
        // ── Cardio ────────────────────────────────────────────
        Seed("Run", "running,treadmill,outdoor run,gps run,jog,jogging", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Incline Walk", "treadmill walk,walking", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Rowing Machine", "erg,concept2,row erg", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Cycling", "stationary bike,spin bike,bike", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Stairmaster", "stairs,stair climber", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Elliptical", "cross trainer", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Jump Rope", "skipping", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60),
        Seed("Swim", "swimming,laps", type = ExerciseType.CARDIO, equipment = EquipmentCategory.CARDIO, restSec = 60)
    )

    /**
     * Keys are lowercased seed names, so callers must lowercase and trim before a lookup. If two
     * seeds ever shared a lowercased name, associate would keep the later one's equipment.
     */
    private val seedEquipmentByName = seeds.associate { it.name.lowercase() to it.equipment }

    /**
     * Entries are lowercased seed names spelled exactly as in the seed list, spaces included,
     * because supportsSetupSettings compares against the trimmed, lowercased name; a different
     * spelling here would silently stop matching. Rowing Machine and Cycling appear too, although
     * their equipment is CARDIO.
     */
    private val adjustableNonMachineNames = setOf(
        "bench press", "incline bench press", "decline bench press", "dumbbell bench press",
        "incline dumbbell press", "dumbbell fly", "close grip bench press", "chest supported row",
        "chest supported rear delt fly", "incline dumbbell curl", "incline hammer curl",
        "preacher hammer curl", "skull crushers", "overhead press", "seated dumbbell press",
        "arnold press", "squat", "front squat", "bulgarian split squat", "step ups",
        "hip thrust", "back extension", "decline sit ups", "rowing machine", "cycling"
    )

    /**
     * Checks run in a fixed order and the first decisive one wins: the category flag, then the
     * adjustable-name set, then a veto for any other library name, and only then a keyword guess
     * for custom names.
     */
    fun supportsSetupSettings(exercise: ExerciseEntity): Boolean {
        // Any category whose supportsMachineCalibration flag is set returns true whatever the
        // name, so the later checks only matter for the remaining categories.
        if (exercise.equipmentCategory.supportsMachineCalibration) return true
        // Trimming and lowercasing makes "  Squat " match the "squat" entry in both lookups below.
        val name = exercise.name.trim().lowercase()
        // A free-weight library exercise such as Bench Press reaches true here even though its
        // category check did not.
        if (name in adjustableNonMachineNames) return true
        // Any other library name is settled as false, so the keywords below never apply to it;
        // Incline Walk contains "incline" yet returns false here unless its category flag already
        // returned true.
        if (name in seedEquipmentByName) return false
        // Custom exercises: guess from keywords that suggest adjustable equipment
        return listOf(
            "bench", "incline", "decline", "seated", "rack", "squat",
            "chest supported", "preacher", "erg", "bike", "cycle", "pad"
        ).any { name.contains(it) }
    }

    /**
     * Resolves a category for a name plus its declared type: a library name wins over everything,
     * then the type, then keyword matches on the name, with FREE_WEIGHT as the fallback when
     * nothing matches.
     */
    fun inferEquipmentCategory(name: String, type: ExerciseType): EquipmentCategory {
        // The seed lookup runs before the type is consulted, so the name "Plank" with type CARDIO
        // yields BODYWEIGHT, and "Pull Up Assist" with type WEIGHTED still yields MACHINE.
        seedEquipmentByName[name.trim().lowercase()]?.let { return it }
        // Branches are tried top to bottom and the first true one wins, so the type rules outrank
        // the keywords: a custom "Cable Walk" typed CARDIO becomes CARDIO, not CABLE.
        return when {
            // Bodyweight and cardio types map straight to the matching category with no name
            // check.
            type == ExerciseType.BODYWEIGHT -> EquipmentCategory.BODYWEIGHT
            type == ExerciseType.CARDIO -> EquipmentCategory.CARDIO
            // Assisted exercises count as machine work, matching the two ASSISTED seeds in the
            // library.
            type == ExerciseType.ASSISTED -> EquipmentCategory.MACHINE
            // Substring match on the lowercased name, so "Rope Pulldown" hits "pulldown"; because
            // this runs before the machine keywords, "Cable Machine Row" resolves to CABLE.
            name.lowercase().let { n ->
                listOf("cable", "pulldown", "pushdown", "face pull", "pallof", "crossover", "pulley")
                    .any { n.contains(it) }
            } -> EquipmentCategory.CABLE
            // Only names with no cable keyword reach this list; "preacher" is here, so a custom
            // "DB Preacher Curl" becomes MACHINE, while the unseeded "Cable Preacher Curl" already
            // became CABLE above.
            name.lowercase().let { n ->
                listOf(
                    "machine", "pec deck", "pec fly", "leg press", "leg extension", "leg curl",
                    "hack squat", "smith", "abduction", "adduction", "calf raise",
                    "chest press", "preacher"
                ).any { n.contains(it) }
            } -> EquipmentCategory.MACHINE
            else -> EquipmentCategory.FREE_WEIGHT
        }
    }

    /**
     * Produces one fresh row per seed in seed order. The ids are random UUIDs drawn on each call,
     * so two calls give rows with equal names but different ids, and nothing here checks for rows
     * that already exist.
     */
    fun buildEntities(): List<ExerciseEntity> {
        // The clock is read once, before mapping, so every row gets the same value in both
        // timestamp positions rather than times that differ by a few milliseconds.
        val now = System.currentTimeMillis()
        // Each row takes name, aliases, type, equipment and rest straight from its seed. The
        // remaining positions are fixed: a new id, an empty string and false.
        return seeds.map { s ->
            ExerciseEntity(
                java.util.UUID.randomUUID().toString(),
                s.name,
                s.aliases,
                s.type,
                s.equipment,
                s.restSec,
                "",
                false,
                now,
                now
            )
        }
    }
}
