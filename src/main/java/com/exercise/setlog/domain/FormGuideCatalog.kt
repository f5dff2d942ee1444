/*
 * Holds a fixed, in-memory catalogue of exercise form guides and answers every query against it by
 * case-insensitive exercise name. Each lookup goes through getGuide, which trims and lowercases
 * the name and reads a map built once from the catalogue list. On a miss it builds a generic guide
 * whose primary muscles come from keyword rules, so callers always receive a guide and never null.
 * getMusclesForExercise and findSameTargetAlternatives build on that lookup, but alternatives are
 * drawn only from catalogued candidates. buildAiPrompt turns a guide plus optional workout context
 * into the opening text of a question. Nothing here is reassigned after initialization, so every
 * result depends only on the arguments.
 */
package com.exercise.setlog.domain

/**
 * A singleton, so the catalogue list, the lookup map and the two regexes exist once per process
 * and are shared by every caller. Every public method only reads these properties and never
 * changes them. Object initialization runs the property initializers from top to bottom. That
 * order is why guidesByLowerName, declared above allGuides, has to be lazy.
 */
object FormGuideCatalog {
    /**
     * Keys are lowercased exercise names and values are the guides themselves. The lazy delegate
     * matters because this property is declared before allGuides. Object properties initialize in
     * declaration order, so an eager initializer here would iterate allGuides before it had been
     * assigned, and creating the object would fail. With lazy, the map is built on the first call
     * that reads it, when the whole object is ready. Kotlin's default lazy mode is synchronized,
     * so several threads making that first call at once still build the map only once.
     */
    private val guidesByLowerName: Map<String, ExerciseFormGuide> by lazy {
        // buildMap fills a mutable map inside this block and returns it as a read-only Map. After
        // the first build, no code can add, remove or replace entries.
        buildMap {
            // Entries are inserted in list order. If two guides ever lowercased to the same name,
            // the later one in allGuides would overwrite the earlier one in the map. Only the
            // later guide would then be reachable through getGuide or findSameTargetAlternatives,
            // even though both stay in the list.
            for (guide in allGuides) {
                // Only lowercasing is applied to the key. getGuide trims and lowercases the query
                // so it meets this form. Kotlin's lowercase() is locale-independent, so every
                // device derives the same key. Example: the entry Chest Supported Rear Delt Fly is
                // stored under "chest supported rear delt fly". A query of "  CHEST supported rear
                // delt FLY " reaches that key after getGuide trims and lowercases it.
                put(guide.exerciseName.lowercase(), guide)
            }
        }
    }

    /**
     * The full catalogue in declaration order, and the only source of data for guidesByLowerName.
     * The first ten entries call the ExerciseFormGuide constructor directly. The remaining ones go
     * through simpleGuide, which produces the same type from shorter parameter names. Every
     * relatedExerciseName given in a pitfall in this list is also the exerciseName of an entry
     * here, so passing it to getGuide returns a catalogued guide rather than a fallback. Nothing
     * in this object checks that, so a new reference must match an entry's name apart from letter
     * case. The section marker comments only group entries for reading; lookups ignore them.
     */
    private val allGuides = listOf(
        ExerciseFormGuide(
            exerciseName = "Chest Supported Rear Delt Fly",
            primaryMuscles = listOf(MuscleGroup.REAR_DELTS),
            secondaryMuscles = listOf(MuscleGroup.MID_BACK),
            quickSetup = "Bench at 30–45°, chest flat on pad, shoulders hanging slightly forward.",
            quickMove = "Sweep dumbbells wide at ~45° to torso with a fixed slight elbow bend.",
            targetFocus = "Load stays on the Posterior Deltoid (back of shoulder cap)—not the neck or center of the upper back.",
            details = listOf(
                "Keep the shoulder blades relatively quiet (protracted) rather than pinching them together first—Posterior Deltoid extends the humerus horizontally, while Rhomboids retract the scapula.",
                "Push the backs of your hands toward the side walls instead of lifting straight up.",
                "Neutral grip (thumbs forward) is usually friendlier on the shoulder joint; pronated (palms down) biases Posterior Deltoid slightly more.",
                "Stop once upper arms reach torso height; pulling higher forces Upper Trapezius to take over."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Pinching shoulder blades together first",
                    compensationMuscles = listOf(MuscleGroup.MID_BACK),
                    explanation = "Shifts most of the work into Rhomboids & Mid Trapezius instead of Posterior Deltoid.",
                    fix = "Let shoulders stay slightly forward and sweep wide.",
                    relatedExerciseName = "Chest Supported Row"
                ),
                FormPitfall(
                    mistake = "Shrugging shoulders toward ears or swinging heavy weight",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Loads Upper Trapezius and uses torso momentum.",
                    fix = "Drop weight 20–30% and keep the neck long."
                ),
                FormPitfall(
                    mistake = "Bending the elbows more as you lift",
                    compensationMuscles = listOf(MuscleGroup.LATS, MuscleGroup.BICEPS),
                    explanation = "Turns the fly into a bent-arm row, pulling load into Latissimus Dorsi and Biceps Brachii.",
                    fix = "Lock a soft ~15° bend in your elbows from start to finish.",
                    relatedExerciseName = "Chest Supported Row"
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Overhead Press",
            primaryMuscles = listOf(MuscleGroup.FRONT_DELTS),
            secondaryMuscles = listOf(MuscleGroup.TRICEPS, MuscleGroup.SIDE_DELTS, MuscleGroup.UPPER_TRAPS, MuscleGroup.ABS),
            quickSetup = "Hands just outside shoulder width, forearms vertical, ribs stacked over hips.",
            quickMove = "Press straight up past your face; push head slightly through once weight clears brow.",
            targetFocus = "Load drives through Anterior Deltoid and Triceps Brachii without lower-back arch.",
            details = listOf(
                "Brace Rectus Abdominis and squeeze Gluteus Maximus before every rep to lock the ribcage down.",
                "Keep elbows slightly in front of the bar/dumbbells at the bottom (~30° scapular plane) rather than flared straight out.",
                "Finish with biceps roughly beside your ears—stacking the load directly over mid-foot.",
                "Control the descent back to collarbone/chin height without bouncing off the bottom."
            ),
            pitfalls = listOf(
                FormPitfall(
                    "Leaning back and flaring the ribs",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.CHEST),
                    explanation = "Turns the press into an incline chest press and compresses Erector Spinae.",
                    fix = "Squeeze glutes, brace abs, and press straight overhead.",
                    relatedExerciseName = "Incline Dumbbell Press"
                ),
                FormPitfall(
                    mistake = "Pressing out in front of your face instead of straight up",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Creates a forward lever arm that strains Anterior Deltoid and Upper Trapezius.",
                    fix = "Tuck chin slightly on the way up, then bring head through at lockout."
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Pull Ups",
            primaryMuscles = listOf(MuscleGroup.LATS),
            secondaryMuscles = listOf(MuscleGroup.BICEPS, MuscleGroup.MID_BACK, MuscleGroup.FOREARMS),
            quickSetup = "Overhand grip slightly wider than shoulders; start from a controlled full hang.",
            quickMove = "Depress shoulder blades first, then drive elbows down toward your ribs.",
            targetFocus = "Primary pull through Latissimus Dorsi and Rhomboids/Mid Trapezius—not just forearms.",
            details = listOf(
                "Initiate every rep by pulling your shoulders down away from your ears before bending the elbows.",
                "Aim upper chest toward the bar rather than craning your chin over it.",
                "Keep legs still (slight hollow-body brace in Rectus Abdominis) to avoid kipping.",
                "Lower all the way to straight arms with control to load Latissimus Dorsi in the stretched position."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Rounding shoulders forward and reaching with the chin",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS, MuscleGroup.BICEPS),
                    explanation = "Closes off the upper back and shifts work into Upper Trapezius and Biceps Brachii.",
                    fix = "Keep chest proud and think 'elbows into back pockets'."
                ),
                FormPitfall(
                    mistake = "Half-repping without extending at the bottom",
                    compensationMuscles = listOf(MuscleGroup.BICEPS, MuscleGroup.FOREARMS),
                    explanation = "Keeps load stuck in arm flexors and skips the highest-tension Latissimus Dorsi stretch.",
                    fix = "Extend arms fully each rep, or switch to Pull Up Assist for clean full range.",
                    relatedExerciseName = "Pull Up Assist"
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Pull Up Assist",
            primaryMuscles = listOf(MuscleGroup.LATS),
            secondaryMuscles = listOf(MuscleGroup.BICEPS, MuscleGroup.MID_BACK, MuscleGroup.FOREARMS),
            quickSetup = "Set counterweight so you get 8–12 clean reps; kneel or stand centered on pad.",
            quickMove = "Pull shoulders down first, drive elbows to ribs, pause briefly at top, full hang at bottom.",
            targetFocus = "Same Latissimus Dorsi path as bodyweight Pull Ups—lower stack weight means heavier load.",
            details = listOf(
                "Treat the pad as a strict guide: move straight up and down without bouncing off the bottom.",
                "Use the assistance to practice full-range scapular depression and chest-to-bar height.",
                "Track progression by reducing counterweight in 5–10 lb drops once you clear your top rep range."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Bouncing off the pad at the bottom",
                    compensationMuscles = listOf(MuscleGroup.BICEPS),
                    explanation = "Uses spring momentum instead of starting the pull with Latissimus Dorsi.",
                    fix = "Pause for half a second at dead hang before each rep."
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Face Pulls",
            primaryMuscles = listOf(MuscleGroup.REAR_DELTS, MuscleGroup.MID_BACK),
            secondaryMuscles = listOf(MuscleGroup.UPPER_TRAPS, MuscleGroup.BICEPS),
            quickSetup = "Pulley at upper-chest to forehead height; neutral thumb-back grip on rope.",
            quickMove = "Pull rope toward forehead while pulling handles apart; hands finish slightly behind elbows.",
            targetFocus = "Posterior Deltoid, Rhomboids/Mid Trapezius, and external rotators—not lower back lean.",
            details = listOf(
                "Grip the rope with thumbs pointing back toward you so your shoulders naturally externally rotate at the end.",
                "Think 'double-biceps pose' at the finish: knuckles back, elbows roughly at shoulder height.",
                "Use a staggered stance so you don't fall backward or lean heavily to counterbalance the stack.",
                "Note cable pulley ratios between gyms (2:1 vs 1:1) using the equipment profile tune icon."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Leading with elbows and letting wrists droop forward",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS, MuscleGroup.BICEPS),
                    explanation = "Internally rotates the shoulder and turns it into an upright row/shrug.",
                    fix = "Pull the rope ends apart so your hands beat your elbows backward."
                ),
                FormPitfall(
                    mistake = "Leaning far back and using bodyweight to heave the stack",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.LATS),
                    explanation = "Turns the movement into a high cable row powered by Erector Spinae and momentum.",
                    fix = "Lower the stack weight and keep torso upright.",
                    relatedExerciseName = "High Cable Row"
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "High Cable Row",
            primaryMuscles = listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS),
            secondaryMuscles = listOf(MuscleGroup.REAR_DELTS, MuscleGroup.BICEPS),
            quickSetup = "Pulley set high; sit or kneel anchored so cable angle runs down toward chest.",
            quickMove = "Drive elbows back and slightly down; squeeze shoulder blades together at chest height.",
            targetFocus = "Rhomboids & Mid Trapezius and upper Latissimus Dorsi with a quiet torso.",
            details = listOf(
                "Let the cable pull your shoulder blades forward into a stretch at the top of each rep.",
                "Elbows flared ~45° biases Mid Back & Posterior Deltoid; elbows tucked closer biases Latissimus Dorsi.",
                "Hold peak contraction for 1 full second before extending back up."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Rocking torso backward on every rep",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Transfers pulling force into Erector Spinae momentum.",
                    fix = "Lock torso angle and drop weight slightly if you have to swing."
                ),
                FormPitfall(
                    mistake = "Shrugging shoulders up while pulling",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Over-recruits Upper Trapezius instead of Mid Back.",
                    fix = "Keep shoulders depressed down and back through the pull."
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Lateral Raises",
            primaryMuscles = listOf(MuscleGroup.SIDE_DELTS),
            secondaryMuscles = listOf(MuscleGroup.UPPER_TRAPS, MuscleGroup.FRONT_DELTS),
            quickSetup = "Stand tall or slight 10° forward lean; dumbbells at sides with soft elbow bend.",
            quickMove = "Sweep arms out in the scapular plane (~20–30° forward of sides) to shoulder height.",
            targetFocus = "Lateral Deltoid (side shoulder cap) without neck/trap hiking.",
            details = listOf(
                "Raise slightly in front of your torso (about 20–30° forward) rather than dead-flat to your sides—better shoulder joint clearance.",
                "Think 'push dumbbells out toward the walls' rather than lifting them up.",
                "Keep thumbs neutral or very slightly up (avoid extreme pinky-up 'pouring pitcher' rotation if shoulder feels pinched).",
                "Stop at shoulder height—lifting above horizontal shifts tension rapidly to Upper Trapezius."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Shrugging shoulders up or raising well past horizontal",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Shifts mechanical leverage directly to Upper Trapezius.",
                    fix = "Keep shoulders pressed down and stop hands right at shoulder height."
                ),
                FormPitfall(
                    mistake = "Swinging hips to launch heavy dumbbells",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.FRONT_DELTS),
                    explanation = "Bypasses the bottom/mid Lateral Deltoid range using momentum.",
                    fix = "Use a strict tempo or try Cable Lateral Raise for smooth bottom tension.",
                    relatedExerciseName = "Cable Lateral Raise"
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Chest Press",
            primaryMuscles = listOf(MuscleGroup.CHEST),
            secondaryMuscles = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.TRICEPS),
            quickSetup = "Seat height so handles align with mid-chest; shoulder blades pinned flat to pad.",
            quickMove = "Press handles forward to just shy of hard lockout; control back until chest stretches.",
            targetFocus = "Pectoralis Major across the chest with shoulders anchored back—not rolled forward.",
            details = listOf(
                "Log your Seat pin setting in SetLog so handles consistently hit mid-sternum (too low = shoulder strain).",
                "Keep elbows roughly 45–60° from your torso rather than flared 90° straight out.",
                "Keep shoulder blades retracted into the backrest even at the top of the press."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Seat set too low (handles near collarbone/neck)",
                    compensationMuscles = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.UPPER_TRAPS),
                    explanation = "Overloads Anterior Deltoid and reduces Pectoralis Major leverage.",
                    fix = "Raise the seat 1–2 notches so handles align with mid-chest."
                ),
                FormPitfall(
                    mistake = "Protracting shoulders off the pad at lockout",
                    compensationMuscles = listOf(MuscleGroup.FRONT_DELTS),
                    explanation = "Takes tension off Pectoralis Major and rounds the front of the shoulder.",
                    fix = "Keep shoulder blades pinned against the backrest throughout."
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Tricep Cables",
            primaryMuscles = listOf(MuscleGroup.TRICEPS),
            secondaryMuscles = listOf(MuscleGroup.FOREARMS),
            quickSetup = "High pulley with rope or bar; hinge slightly forward and pin elbows near ribs.",
            quickMove = "Extend elbows cleanly to straight arms; pause at bottom, control back to ~90°+ bend.",
            targetFocus = "Triceps Brachii (back of upper arm) with upper arms stationary.",
            details = listOf(
                "Only the forearm should move—treat the elbow joint as a fixed hinge.",
                "With a rope, spread the ends slightly at full extension to clear your thighs and lock out cleanly.",
                "Don't let shoulders roll forward over the rope as you push down."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Flaring elbows and leaning bodyweight down over the handle",
                    compensationMuscles = listOf(MuscleGroup.CHEST, MuscleGroup.FRONT_DELTS),
                    explanation = "Turns the pushdown into a mini chest dip using Pectoralis Major and Anterior Deltoid.",
                    fix = "Drop weight slightly, stand tall with a slight hip hinge, and pin upper arms still."
                ),
                FormPitfall(
                    mistake = "Swinging elbows forward and back like a pullover",
                    compensationMuscles = listOf(MuscleGroup.LATS),
                    explanation = "Recruits Latissimus Dorsi to assist the top half of the movement.",
                    fix = "Keep upper arms frozen in place from top to bottom.",
                    relatedExerciseName = "Straight Arm Pulldown"
                )
            )
        ),
        ExerciseFormGuide(
            exerciseName = "Run",
            primaryMuscles = listOf(MuscleGroup.QUADS, MuscleGroup.CALVES),
            secondaryMuscles = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.GLUTES, MuscleGroup.ABS),
            quickSetup = "Tall posture, slight forward lean from ankles, relaxed shoulders and jaw.",
            quickMove = "Quick, light cadence (~170–180 spm) landing with foot underneath hips, not far ahead.",
            targetFocus = "Even propulsion across Quadriceps, Gluteus Maximus, Hamstrings, and Calves with low braking impact.",
            details = listOf(
                "Avoid overstriding (heel striking way out in front of your knee)—shorter, quicker steps reduce joint impact.",
                "Keep arms bent ~90° swinging front-to-back, not crossing the midline of your chest.",
                "For easy aerobic runs, keep breathing conversational; toggle Interval Rest only for track/treadmill sprints."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Overstriding with straight front knee",
                    compensationMuscles = listOf(MuscleGroup.QUADS),
                    explanation = "Creates a braking force on every step and stresses knees and shins.",
                    fix = "Increase step cadence slightly so feet land underneath your center of mass."
                ),
                FormPitfall(
                    mistake = "Hunching shoulders up as fatigue builds",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Wastes energy and tightens Upper Trapezius and breathing mechanics.",
                    fix = "Shake arms out briefly and drop shoulders down and loose."
                )
            )
        ),
        simpleGuide(
            name = "Chin Ups",
            primary = listOf(MuscleGroup.LATS, MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.MID_BACK, MuscleGroup.FOREARMS),
            setup = "Underhand shoulder-width grip from a controlled full hang.",
            move = "Pull shoulders down, drive elbows straight down toward hips until chest nears bar.",
            target = "Latissimus Dorsi and Biceps Brachii working together through full elbow/shoulder extension.",
            details = listOf(
                "Keep torso steady without swinging legs.",
                "Full arm extension at bottom ensures maximal Latissimus Dorsi stretch."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Rounding shoulders forward at the top",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Shifts load to Upper Trapezius and restricts range.",
                    fix = "Keep chest lifted toward the bar."
                )
            )
        ),
        simpleGuide(
            name = "Seated Cable Row",
            primary = listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.BICEPS, MuscleGroup.REAR_DELTS),
            setup = "Feet braced, knees softly bent, torso upright with neutral lower back.",
            move = "Pull handle toward lower ribs/navel, squeezing shoulder blades back; extend forward with control.",
            target = "Latissimus Dorsi and Rhomboids/Mid Trapezius without lower-back rocking.",
            details = listOf(
                "Allow shoulder blades to protract smoothly at the front for a full stretch.",
                "Keep elbows close for more Lats, wider for more Mid Back."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Excessive torso swing backward",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Overloads Erector Spinae via momentum.",
                    fix = "Keep torso angle fixed within ~10°."
                )
            )
        ),
        simpleGuide(
            name = "Lat Pulldown",
            primary = listOf(MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.BICEPS, MuscleGroup.MID_BACK),
            setup = "Thigh pad snug, grip just wider than shoulders, slight 10–15° lean back.",
            move = "Depress shoulders first, pull bar to upper chest by driving elbows down.",
            target = "Latissimus Dorsi along the sides of the back—not swinging from the hips.",
            details = listOf(
                "Avoid pulling behind the neck.",
                "Pause briefly near upper chest, then let lats stretch fully overhead."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Leaning way back to pull horizontally",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.MID_BACK),
                    explanation = "Turns the pulldown into a cable row.",
                    fix = "Keep torso mostly upright and drop stack weight slightly.",
                    relatedExerciseName = "Seated Cable Row"
                )
            )
        ),
        simpleGuide(
            name = "Single Arm Lat Pulldown",
            primary = listOf(MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.BICEPS, MuscleGroup.OBLIQUES),
            setup = "D-handle on high pulley; kneel or sit slightly angled toward the working arm.",
            move = "Drive working elbow straight down toward your hip; rotate wrist from neutral to supinated if comfortable.",
            target = "Unilateral Latissimus Dorsi contraction through a deeper range of motion.",
            details = listOf("Let the arm reach fully overhead at the top without losing ribcage stability.")
        ),
        simpleGuide(
            name = "Barbell Row",
            primary = listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.BICEPS, MuscleGroup.REAR_DELTS),
            setup = "Hinge hips to ~30–45° torso angle, flat back, overhand grip just outside legs.",
            move = "Pull bar toward lower ribs/upper abs, pause briefly, lower under control.",
            target = "Rhomboids/Mid Trapezius and Latissimus Dorsi while Erector Spinae holds an isometric brace.",
            details = listOf(
                "Keep neck neutral in line with spine.",
                "Reset hip hinge if torso rises vertically during the set."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Standing nearly upright and shrugging the bar",
                    compensationMuscles = listOf(MuscleGroup.UPPER_TRAPS),
                    explanation = "Turns the row into a barbell shrug.",
                    fix = "Maintain a consistent ~45° hinge or switch to Chest Supported Row.",
                    relatedExerciseName = "Chest Supported Row"
                )
            )
        ),
        simpleGuide(
            name = "Dumbbell Row",
            primary = listOf(MuscleGroup.LATS, MuscleGroup.MID_BACK),
            secondary = listOf(MuscleGroup.BICEPS, MuscleGroup.REAR_DELTS),
            setup = "Brace free hand on bench or rack, flat spine, working arm hanging directly under shoulder.",
            move = "Sweep dumbbell back in a slight arc toward your hip pocket rather than straight up to shoulder.",
            target = "Latissimus Dorsi and Rhomboids/Mid Trapezius with minimal torso twist.",
            details = listOf("Pulling toward the hip biases Lats; pulling wider toward the chest biases Mid Back/Rear Delts.")
        ),
        simpleGuide(
            name = "Chest Supported Row",
            primary = listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.REAR_DELTS, MuscleGroup.BICEPS),
            setup = "Chest flat on incline bench or pad so Erector Spinae is completely unloaded.",
            move = "Drive elbows back smoothly, squeeze shoulder blades together at top, lower into full stretch.",
            target = "Pure Mid Back and Latissimus Dorsi tension with zero lower-back fatigue.",
            details = listOf("Keep chest planted on the pad—don't lift your sternum to heave the top of the rep.")
        ),
        simpleGuide(
            name = "Machine Row",
            primary = listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.BICEPS, MuscleGroup.REAR_DELTS),
            setup = "Adjust chest pad so arms are fully extended when gripping handles; seat at mid-chest height.",
            move = "Drive elbows straight back while keeping chest against pad; control the return.",
            target = "Rhomboids & Mid Trapezius and Latissimus Dorsi.",
            details = listOf("Log seat and chest pad numbers in Machine Settings for repeatable setup.")
        ),
        simpleGuide(
            name = "Straight Arm Pulldown",
            primary = listOf(MuscleGroup.LATS),
            secondary = listOf(MuscleGroup.TRICEPS, MuscleGroup.ABS),
            setup = "High pulley with bar or rope; step back into a slight hip hinge with nearly straight arms.",
            move = "Sweep hands in an arc down to your thighs while keeping elbows softly locked.",
            target = "Isolated Latissimus Dorsi without Biceps Brachii taking over.",
            details = listOf("Think 'push elbows down toward hips' while keeping shoulders depressed."),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Bending and extending elbows during the pull",
                    compensationMuscles = listOf(MuscleGroup.TRICEPS),
                    explanation = "Turns it into a tricep pushdown.",
                    fix = "Keep elbow angle frozen from top to bottom.",
                    relatedExerciseName = "Tricep Cables"
                )
            )
        ),
        simpleGuide(
            name = "Back Extension",
            primary = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS),
            setup = "Pad just below hip crease so pelvis can hinge freely; cross arms or hold plate at chest.",
            move = "Hinge smoothly down, then extend back to a neutral straight spine—don't hyperextend past flat.",
            target = "Erector Spinae, Gluteus Maximus, and Hamstrings.",
            details = listOf("Rounding upper back slightly biases Glutes/Hamstrings; keeping spine rigid biases Erector Spinae.")
        ),
        simpleGuide(
            name = "Shrugs",
            primary = listOf(MuscleGroup.UPPER_TRAPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Hold dumbbells or barbell at sides with straight arms and tall posture.",
            move = "Elevate shoulders straight up (and slightly back), pause 1 second at top, lower fully.",
            target = "Upper Trapezius directly along the top of the shoulders/neck.",
            details = listOf("Skip rolling shoulders in circles—straight up-and-down matches Upper Trapezius fiber direction.")
        ),

        // === PUSH ===
        simpleGuide(
            name = "Bench Press",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.TRICEPS),
            setup = "Eyes under bar, feet planted firmly, shoulder blades tucked back and down into bench.",
            move = "Lower bar under control to lower-mid chest (~45° elbow tuck), press smoothly up and slightly back.",
            target = "Pectoralis Major across the chest with stable Anterior Deltoid and Triceps Brachii drive.",
            details = listOf(
                "Keep wrists stacked directly over elbows.",
                "Maintain a gentle natural arch with glutes staying on the bench."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Flaring elbows 90° out toward ears",
                    compensationMuscles = listOf(MuscleGroup.FRONT_DELTS),
                    explanation = "Increases shoulder joint stress and shifts load to Anterior Deltoid.",
                    fix = "Tuck elbows ~45° from torso."
                )
            )
        ),
        simpleGuide(
            name = "Incline Bench Press",
            primary = listOf(MuscleGroup.CHEST, MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.TRICEPS),
            setup = "Bench at 20–30° (steeper shifts more toward shoulders); shoulder blades pinned to pad.",
            move = "Lower bar to upper chest just below collarbone, press straight up to lockout.",
            target = "Upper Pectoralis Major and Anterior Deltoid.",
            details = listOf("A 30° incline hits upper chest cleanly without turning into an Overhead Press.")
        ),
        simpleGuide(
            name = "Dumbbell Bench Press",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.TRICEPS),
            setup = "Shoulder blades retracted, feet flat, dumbbells stacked over mid-chest.",
            move = "Lower dumbbells with elbows ~45° until deep comfortable chest stretch, press up in a slight inward arc.",
            target = "Pectoralis Major through a deeper stretch than a fixed barbell.",
            details = listOf("Avoid clanking dumbbells together at the top—keep tension stacked over shoulders.")
        ),
        simpleGuide(
            name = "Incline Dumbbell Press",
            primary = listOf(MuscleGroup.CHEST, MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.TRICEPS),
            setup = "Bench at 25–30°, chest proud, dumbbells starting over upper chest.",
            move = "Lower slowly with elbows angled ~45°, press smoothly up without losing shoulder-blade retraction.",
            target = "Upper Pectoralis Major and Anterior Deltoid.",
            details = listOf("30° biases upper chest; 45°+ shifts progressively toward Anterior Deltoid.")
        ),
        simpleGuide(
            name = "Dips",
            primary = listOf(MuscleGroup.CHEST, MuscleGroup.TRICEPS),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Support yourself tall on parallel bars with shoulders depressed away from ears.",
            move = "Lower until upper arms are roughly parallel to floor (slight forward lean for Chest; upright for Triceps), press cleanly up.",
            target = "Lower Pectoralis Major and Triceps Brachii.",
            details = listOf("Stop descent before shoulders roll forward into the front of the joint."),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Letting shoulders shrug up toward ears",
                    compensationMuscles = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.UPPER_TRAPS),
                    explanation = "Stresses the anterior shoulder capsule.",
                    fix = "Push down firmly into the bars to keep shoulders depressed."
                )
            )
        ),
        simpleGuide(
            name = "Dip Assist",
            primary = listOf(MuscleGroup.CHEST, MuscleGroup.TRICEPS),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Set counterweight for controlled 8–12 reps; kneel centered on pad, shoulders pressed down.",
            move = "Lower smoothly to parallel upper arms, press cleanly to top without bouncing off the pad.",
            target = "Pectoralis Major and Triceps Brachii—reduce counterweight as strength improves.",
            details = listOf("Slight forward lean biases Chest; staying vertical biases Triceps Brachii.")
        ),
        simpleGuide(
            name = "Push Ups",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.TRICEPS, MuscleGroup.FRONT_DELTS, MuscleGroup.ABS),
            setup = "Hands slightly wider than shoulders, straight plank from heels to head, glutes and abs braced.",
            move = "Lower chest toward floor with elbows angled ~45° back, press smoothly to full arm extension.",
            target = "Pectoralis Major, Triceps Brachii, and Rectus Abdominis stabilization.",
            details = listOf("Avoid letting hips sag or pike upward.")
        ),
        simpleGuide(
            name = "Cable Fly",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Pulleys at chest height (or high-to-low); staggered stance, soft fixed bend in elbows.",
            move = "Sweep hands together in a wide hugging arc in front of sternum; control back into a chest stretch.",
            target = "Pectoralis Major across the entire range—avoid bending elbows into a press.",
            details = listOf("Keep chest proud and shoulder blades steady as hands meet.")
        ),
        simpleGuide(
            name = "Pec Deck",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Seat height so handles/pads align with mid-chest; shoulder blades flat on backrest.",
            move = "Bring arms together smoothly in front of chest, pause briefly, return slowly to comfortable stretch.",
            target = "Isolated Pectoralis Major with zero balance demand.",
            details = listOf("Don't let the arms drift behind your torso line if the front of the shoulder feels pinched.")
        ),
        simpleGuide(
            name = "Dumbbell Fly",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Flat or slight incline bench; dumbbells over chest with a soft locked elbow bend.",
            move = "Open arms wide in an arc until elbows reach roughly bench level, then hug weights back together.",
            target = "Pectoralis Major in the stretched position.",
            details = listOf("Keep weight moderate—excessive depth with heavy dumbbells stresses the front shoulder.")
        ),
        simpleGuide(
            name = "Seated Dumbbell Press",
            primary = listOf(MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.TRICEPS, MuscleGroup.SIDE_DELTS),
            setup = "Bench set one notch shy of vertical (~80–85°), back flat, elbows ~30° forward of torso.",
            move = "Press dumbbells straight overhead to near-lockout, lower smoothly to ear/chin level.",
            target = "Anterior Deltoid and Triceps Brachii with back support removing balance limiters.",
            details = listOf("Keep lower back against the pad rather than arching excessively.")
        ),
        simpleGuide(
            name = "Machine Shoulder Press",
            primary = listOf(MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.TRICEPS, MuscleGroup.SIDE_DELTS),
            setup = "Seat height so handles start right around chin/shoulder level; back flat on pad.",
            move = "Press smoothly overhead without shrugging; control descent to starting stops.",
            target = "Anterior Deltoid and Triceps Brachii.",
            details = listOf("Log your seat height in Machine Settings.")
        ),
        simpleGuide(
            name = "Arnold Press",
            primary = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.SIDE_DELTS),
            secondary = listOf(MuscleGroup.TRICEPS),
            setup = "Start with dumbbells in front of shoulders, palms facing you.",
            move = "Smoothly rotate palms outward as you press overhead; reverse rotation on the way down.",
            target = "Anterior Deltoid and Lateral Deltoid through rotation.",
            details = listOf("Use lighter weight than standard Seated Dumbbell Press to keep the rotation smooth.")
        ),
        simpleGuide(
            name = "Cable Lateral Raise",
            primary = listOf(MuscleGroup.SIDE_DELTS),
            secondary = listOf(MuscleGroup.UPPER_TRAPS),
            setup = "Pulley at wrist/thigh height; stand side-on with working arm across body.",
            move = "Sweep arm out in the scapular plane to shoulder height, pause, lower slowly into cable tension.",
            target = "Lateral Deltoid with constant tension even at the very bottom of the rep.",
            details = listOf("Raising pulley to wrist height aligns peak resistance with the stretched/mid Lateral Deltoid range.")
        ),
        simpleGuide(
            name = "Reverse Pec Deck",
            primary = listOf(MuscleGroup.REAR_DELTS),
            secondary = listOf(MuscleGroup.MID_BACK),
            setup = "Face the pad, seat height so handles align with shoulder joints; neutral or palms-down grip.",
            move = "Sweep arms back wide with a slight locked elbow bend until arms align with torso.",
            target = "Posterior Deltoid without neck/trap hiking or heavy rhomboid pinching.",
            details = listOf(
                "Keep chest glued to the pad and shoulder blades relatively quiet.",
                "Great stable alternative if bench Rear Delt Fly feels awkward."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Pulling way past torso line and pinching shoulder blades hard",
                    compensationMuscles = listOf(MuscleGroup.MID_BACK, MuscleGroup.UPPER_TRAPS),
                    explanation = "Shifts work into Rhomboids & Upper Trapezius.",
                    fix = "Stop once upper arms reach your torso plane."
                )
            )
        ),
        simpleGuide(
            name = "Cable Rear Delt Fly",
            primary = listOf(MuscleGroup.REAR_DELTS),
            secondary = listOf(MuscleGroup.MID_BACK),
            setup = "Cross-cable setup (grab left cable with right hand, right with left) at shoulder height, no handles needed.",
            move = "Sweep arms out and back at ~45° with fixed elbow bend; control return across body.",
            target = "Posterior Deltoid with smooth tension throughout the entire arc.",
            details = listOf("Keep shoulders depressed and avoid leaning backward to finish the rep.")
        ),
        simpleGuide(
            name = "Front Raises",
            primary = listOf(MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.UPPER_TRAPS),
            setup = "Stand tall holding dumbbells or cable in front of thighs.",
            move = "Raise smoothly to shoulder height with soft elbow bend, lower under control.",
            target = "Anterior Deltoid without torso swing.",
            details = listOf("Keep reps strict; heavy presses already train Anterior Deltoid heavily.")
        ),
        simpleGuide(
            name = "Upright Row",
            primary = listOf(MuscleGroup.SIDE_DELTS, MuscleGroup.UPPER_TRAPS),
            secondary = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.BICEPS),
            setup = "Shoulder-width grip (wider is friendlier on shoulders) on cable bar or dumbbells.",
            move = "Lead with elbows out and up to roughly chest/shoulder height, lower slowly.",
            target = "Lateral Deltoid and Upper Trapezius.",
            details = listOf("Stop elbows at or slightly below shoulder height to avoid shoulder impingement.")
        ),
        simpleGuide(
            name = "Overhead Tricep Extension",
            primary = listOf(MuscleGroup.TRICEPS),
            secondary = listOf(MuscleGroup.ABS),
            setup = "Cable behind you or dumbbell overhead; keep elbows pointed forward/up and ribs braced down.",
            move = "Extend forearms cleanly overhead, then lower into a deep behind-the-head stretch.",
            target = "Triceps Brachii (especially the long head in the stretched overhead position).",
            details = listOf("Keep upper arms relatively stationary and avoid flaring elbows wide.")
        ),
        simpleGuide(
            name = "Skull Crushers",
            primary = listOf(MuscleGroup.TRICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Lie on bench holding EZ-bar or dumbbells slightly angled back past vertical.",
            move = "Bend elbows smoothly toward forehead/behind head, then extend cleanly back up.",
            target = "Triceps Brachii with strong long-head stretch.",
            details = listOf("Keeping upper arms angled ~15° back maintains tension even at lockout.")
        ),
        simpleGuide(
            name = "Close Grip Bench Press",
            primary = listOf(MuscleGroup.TRICEPS, MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS),
            setup = "Hands roughly shoulder-width apart (not touching—avoid wrist strain); shoulder blades tucked.",
            move = "Lower bar with elbows tucked close to ribs, press straight to lockout.",
            target = "Triceps Brachii and inner/mid Pectoralis Major.",
            details = listOf("Focus on forearm verticality at the bottom.")
        ),

        // === PULL ===
        simpleGuide(
            name = "Bicep Curls",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Stand tall, elbows resting slightly in front of sides, palms up.",
            move = "Curl weight cleanly toward shoulders without swinging torso; lower slowly to full extension.",
            target = "Biceps Brachii with quiet shoulders and hips.",
            details = listOf("Keep elbows anchored—drifting elbows far forward recruits Anterior Deltoid."),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Swinging torso back to launch the weight",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.FRONT_DELTS),
                    explanation = "Takes load off Biceps Brachii at the bottom.",
                    fix = "Brace glutes/abs and lower weight slightly."
                )
            )
        ),
        simpleGuide(
            name = "Hammer Curls",
            primary = listOf(MuscleGroup.BICEPS, MuscleGroup.FOREARMS),
            secondary = listOf(),
            setup = "Neutral grip (palms facing each other), elbows anchored at sides.",
            move = "Curl dumbbells toward shoulders keeping wrists neutral, lower slowly to full extension.",
            target = "Brachialis, Brachioradialis (Forearms), and Biceps Brachii.",
            details = listOf("Avoid swinging elbows back or leaning torso backward.")
        ),
        simpleGuide(
            name = "Incline Dumbbell Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Bench at 45–60°, back flat, arms hanging straight down behind torso.",
            move = "Curl up while keeping elbows pointed down at the floor; lower to a full stretch.",
            target = "Biceps Brachii long head loaded in a stretched position.",
            details = listOf("Use lighter dumbbells than standing curls to prevent elbows from drifting forward.")
        ),
        simpleGuide(
            name = "Preacher Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Armpits snug over top edge of pad, back of upper arms flat against pad.",
            move = "Curl smoothly up, lower slowly to near-full extension without hyperextending elbows.",
            target = "Isolated Biceps Brachii with zero body English.",
            details = listOf("Control the bottom inch carefully—tension is highest there.")
        ),
        simpleGuide(
            name = "Cable Bicep Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Low pulley with bar or rope; stand tall with elbows pinned at sides.",
            move = "Curl cleanly to shoulder height and lower smoothly against constant cable pull.",
            target = "Biceps Brachii with even resistance from bottom to top.",
            details = listOf("Step half a step back from the pulley to increase tension in the stretched position.")
        ),
        simpleGuide(
            name = "Concentration Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Seated, elbow braced solidly against inner thigh.",
            move = "Curl dumbbell up toward shoulder with supinated palm, pause, lower fully.",
            target = "Strictly isolated Biceps Brachii.",
            details = listOf("Keep shoulder relaxed and avoid leaning back.")
        ),
        simpleGuide(
            name = "Wrist Curls",
            primary = listOf(MuscleGroup.FOREARMS),
            secondary = listOf(),
            setup = "Forearms resting flat on bench or thighs, wrists hanging past edge.",
            move = "Let weight roll slightly into fingers, curl wrists smoothly upward, pause, lower slowly.",
            target = "Forearm flexors (Brachioradialis & Flexors).",
            details = listOf("Higher reps (12–20) with strict control work best.")
        ),

        // === LEGS ===
        simpleGuide(
            name = "Squat",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.ABS, MuscleGroup.ADDUCTORS),
            setup = "Bar secure on upper back, feet shoulder-width with toes slightly out, big brace into abs.",
            move = "Break knees and hips together to parallel or deeper, drive smoothly up over mid-foot.",
            target = "Quadriceps and Gluteus Maximus with a rigid braced trunk.",
            details = listOf(
                "Keep knees tracking over toes rather than caving inward.",
                "Keep full foot (heel + ball) planted evenly."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Hips shooting up faster than chest ('good morning' squat)",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Overloads Erector Spinae and reduces Quad drive.",
                    fix = "Keep chest tall and drive knees forward slightly out of the bottom."
                )
            )
        ),
        simpleGuide(
            name = "Front Squat",
            primary = listOf(MuscleGroup.QUADS),
            secondary = listOf(MuscleGroup.GLUTES, MuscleGroup.ABS, MuscleGroup.MID_BACK),
            setup = "Bar resting on front delts (clean grip or crossed arms), elbows driven high.",
            move = "Squat straight down keeping torso upright, drive up while keeping elbows high.",
            target = "Quadriceps and upper-back/core postural strength.",
            details = listOf("Elevated heels (or lifting shoes) help if ankle mobility limits depth.")
        ),
        simpleGuide(
            name = "Goblet Squat",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.ABS),
            setup = "Hold dumbbell vertically tight against sternum, elbows tucked under.",
            move = "Sit smoothly between your heels keeping chest upright, stand tall through full foot.",
            target = "Quadriceps and Gluteus Maximus with natural upright torso balance.",
            details = listOf("Great way to groove deep squat mechanics.")
        ),
        simpleGuide(
            name = "Hack Squat",
            primary = listOf(MuscleGroup.QUADS),
            secondary = listOf(MuscleGroup.GLUTES),
            setup = "Back and hips pinned firmly to sled pad; feet low-to-mid on platform.",
            move = "Lower smoothly to full knee flexion, press up without snapping knees into hard lockout.",
            target = "High-stability Quadriceps loading with zero lower-back fatigue.",
            details = listOf("Lower foot placement increases Quad range; higher placement involves more Glutes.")
        ),
        simpleGuide(
            name = "Leg Press",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS),
            setup = "Lower back and tailbone glued flat to seat; feet shoulder-width on sled.",
            move = "Lower sled until knees approach chest WITHOUT tailbone curling off seat, press cleanly up.",
            target = "Quadriceps and Gluteus Maximus.",
            details = listOf("Log your seat/backrest angle in Machine Settings."),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Letting lower back peel/curl off the seat at the bottom",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Puts lumbar spine under flexion load.",
                    fix = "Stop descent right before your hips lift off the pad."
                )
            )
        ),
        simpleGuide(
            name = "Deadlift",
            primary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.GLUTES, MuscleGroup.LOWER_BACK),
            secondary = listOf(MuscleGroup.QUADS, MuscleGroup.LATS, MuscleGroup.FOREARMS, MuscleGroup.UPPER_TRAPS),
            setup = "Bar over mid-foot, shins close to bar, lats pulled tight ('squeezing oranges in armpits'), flat spine.",
            move = "Push floor away with legs while keeping bar dragged close along legs; lock hips tall without leaning back.",
            target = "Posterior chain (Gluteus Maximus, Hamstrings, Erector Spinae) working as one unit.",
            details = listOf(
                "Pull slack out of the bar before breaking it off the floor.",
                "Avoid hyperextending backward at lockout."
            ),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Rounding lower back off the floor",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Concentrates shear stress on lumbar spine.",
                    fix = "Brace harder, wedge hips closer, or drop weight."
                )
            )
        ),
        simpleGuide(
            name = "Romanian Deadlift",
            primary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.LOWER_BACK, MuscleGroup.FOREARMS),
            setup = "Soft locked bend in knees (~15°), bar/dumbbells brushing thighs, lats engaged.",
            move = "Push hips straight backward until Hamstrings reach a firm stretch (typically mid-shin), then drive hips forward.",
            target = "Hamstrings and Gluteus Maximus through hip hinge—not a squat.",
            details = listOf("Stop descending once your hips stop moving backward—going lower just rounds Erector Spinae."),
            pitfalls = listOf(
                FormPitfall(
                    mistake = "Reaching weights to the floor by rounding the back",
                    compensationMuscles = listOf(MuscleGroup.LOWER_BACK),
                    explanation = "Shifts load from Hamstrings to Erector Spinae.",
                    fix = "End the bottom range as soon as hips stop traveling back."
                )
            )
        ),
        simpleGuide(
            name = "Bulgarian Split Squat",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.ADDUCTORS, MuscleGroup.ABS),
            setup = "Back foot resting lightly on bench, front foot far enough forward to stay balanced.",
            move = "Lower back knee toward floor with front knee tracking over toes; drive up through front foot.",
            target = "Quadriceps (upright torso) and Gluteus Maximus (slight forward torso lean).",
            details = listOf("Keep ~80%+ of your weight on the front leg.")
        ),
        simpleGuide(
            name = "Lunges",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.ABS),
            setup = "Tall torso, hip-width stance (avoid walking on a tightrope).",
            move = "Step cleanly, lower back knee softly toward floor, drive through front foot to stand.",
            target = "Quadriceps and Gluteus Maximus.",
            details = listOf("Keep front knee aligned with middle toes.")
        ),
        simpleGuide(
            name = "Step Ups",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.CALVES),
            setup = "Box roughly knee height; place entire working foot flat on top.",
            move = "Drive straight up through the top foot without pushing off the trailing toe; lower slowly.",
            target = "Unilateral Quadriceps and Gluteus Maximus control.",
            details = listOf("Controlling the lowering phase prevents bouncing off the bottom foot.")
        ),
        simpleGuide(
            name = "Leg Extension",
            primary = listOf(MuscleGroup.QUADS),
            secondary = listOf(),
            setup = "Align knee joint with machine pivot; ankle pad resting just above feet.",
            move = "Extend knees smoothly to full lockout, pause 1 second at top, lower slowly.",
            target = "Isolated Quadriceps.",
            details = listOf("Pull yourself down into the seat using the side handles so hips don't lift.")
        ),
        simpleGuide(
            name = "Seated Leg Curl",
            primary = listOf(MuscleGroup.HAMSTRINGS),
            secondary = listOf(MuscleGroup.CALVES),
            setup = "Align knee with pivot, lock thigh pad firmly down over quads.",
            move = "Drive heels back and under seat smoothly, pause at peak, control return to full stretch.",
            target = "Hamstrings trained from a stretched hip-flexed position.",
            details = listOf("Keep toes neutral or slightly pulled up; don't lift hips off seat.")
        ),
        simpleGuide(
            name = "Lying Leg Curl",
            primary = listOf(MuscleGroup.HAMSTRINGS),
            secondary = listOf(MuscleGroup.CALVES),
            setup = "Align knees just past bench edge, hips pressed flat into pad.",
            move = "Curl heels toward glutes while keeping hips glued down; lower slowly.",
            target = "Hamstrings.",
            details = listOf("If hips pop up off the pad, drop weight 10–15%.")
        ),
        simpleGuide(
            name = "Hip Thrust",
            primary = listOf(MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.QUADS),
            setup = "Upper back resting across bench edge below shoulder blades; shins vertical at top.",
            move = "Drive hips up to full lockout with ribs tucked down and chin forward; pause 1 second at top.",
            target = "Gluteus Maximus at peak hip extension without lower-back arch.",
            details = listOf("Avoid hyperextending lower back—posteriorly tilt pelvis slightly at the top.")
        ),
        simpleGuide(
            name = "Hip Abduction",
            primary = listOf(MuscleGroup.ABDUCTORS, MuscleGroup.GLUTES),
            secondary = listOf(),
            setup = "Sit tall (or slight forward hinge for more glute bias), outer thighs flush against pads.",
            move = "Press knees outward smoothly, pause briefly at peak width, return slowly.",
            target = "Gluteus Medius (Outer Hips) and upper Gluteus Maximus.",
            details = listOf("Control the inward return—don't let the stack slam.")
        ),
        simpleGuide(
            name = "Hip Adduction",
            primary = listOf(MuscleGroup.ADDUCTORS),
            secondary = listOf(),
            setup = "Set starting width to a comfortable stretch; back supported against pad.",
            move = "Squeeze thighs together smoothly, pause briefly, return under control.",
            target = "Hip Adductors (Inner Thighs).",
            details = listOf("Avoid jerking out of the stretched start position.")
        ),
        simpleGuide(
            name = "Standing Calf Raise",
            primary = listOf(MuscleGroup.CALVES),
            secondary = listOf(),
            setup = "Balls of feet on edge, knees straight (not hyperextended).",
            move = "Lower heels into a full deep stretch (1s pause), press high onto big-toe mound, pause at top.",
            target = "Gastrocnemius & Soleus (Calves).",
            details = listOf("Pausing at the bottom kills Achilles tendon bounce and makes every rep count.")
        ),
        simpleGuide(
            name = "Seated Calf Raise",
            primary = listOf(MuscleGroup.CALVES),
            secondary = listOf(),
            setup = "Knee pad snug over lower thighs, balls of feet on platform edge.",
            move = "Full heel drop with brief pause at bottom, press smoothly to full peak.",
            target = "Soleus (deeper calf muscle emphasized with bent knees).",
            details = listOf("Slow eccentric and bottom pause are key.")
        ),

        // === CORE ===
        simpleGuide(
            name = "Hanging Leg Raise",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES, MuscleGroup.FOREARMS),
            setup = "Dead hang from bar or straps; stop any swinging before rep 1.",
            move = "Curl pelvis upward toward ribs (not just swinging legs to 90°), lower slowly without swaying.",
            target = "Rectus Abdominis through spinal flexion—bend knees if needed to curl pelvis cleanly.",
            details = listOf("Simply lifting straight legs to 90° with a flat back mostly works hip flexors; curling the tailbone up hits Abs.")
        ),
        simpleGuide(
            name = "Cable Crunch",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES),
            setup = "Kneel facing high pulley, rope anchored beside temples/ears, hips stacked over knees.",
            move = "Round spine downward bringing ribs toward pelvis without sitting hips back onto heels.",
            target = "Rectus Abdominis under progressive load.",
            details = listOf("Keep hips stationary—all motion comes from flexing the trunk.")
        ),
        simpleGuide(
            name = "Ab Wheel Rollout",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.LATS, MuscleGroup.OBLIQUES),
            setup = "Kneel tall, tuck pelvis slightly ('hollow body'), arms straight on wheel.",
            move = "Roll forward only as far as you can keep lower back flat, pull back using Abs and Lats.",
            target = "Rectus Abdominis anti-extension strength.",
            details = listOf("Stop immediately if lower back begins to sag.")
        ),
        simpleGuide(
            name = "Plank",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES, MuscleGroup.GLUTES),
            setup = "Elbows under shoulders, glutes squeezed, ribs pulled down toward pelvis.",
            move = "Hold straight rigid line from head to heels while breathing steadily.",
            target = "Rectus Abdominis and deep core stability.",
            details = listOf("Actively pull elbows back toward toes isometrically to increase tension.")
        ),
        simpleGuide(
            name = "Side Plank",
            primary = listOf(MuscleGroup.OBLIQUES),
            secondary = listOf(MuscleGroup.ABS, MuscleGroup.ABDUCTORS),
            setup = "Elbow directly under shoulder, feet stacked or staggered, body in one straight plane.",
            move = "Lift hips cleanly off floor and hold without rolling chest forward or back.",
            target = "External Obliques and Gluteus Medius.",
            details = listOf("Keep top shoulder stacked directly over bottom shoulder.")
        ),
        simpleGuide(
            name = "Pallof Press",
            primary = listOf(MuscleGroup.OBLIQUES, MuscleGroup.ABS),
            secondary = listOf(),
            setup = "Stand side-on to chest-height cable, hands holding handle tight to sternum.",
            move = "Press handle straight out in front of chest, pause 2 seconds resisting rotation, return slowly.",
            target = "External Obliques and Rectus Abdominis anti-rotation stability.",
            details = listOf("Wider stance makes it easier; narrower stance challenges core harder.")
        ),
        simpleGuide(
            name = "Russian Twists",
            primary = listOf(MuscleGroup.OBLIQUES),
            secondary = listOf(MuscleGroup.ABS),
            setup = "Seated leaned back ~45° with braced spine (heels down for control or elevated for difficulty).",
            move = "Rotate entire ribcage side-to-side smoothly rather than just waving arms.",
            target = "External Obliques and Rectus Abdominis.",
            details = listOf("Keep rotation controlled and avoid rounding lower back.")
        ),
        simpleGuide(
            name = "Dead Bug",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES),
            setup = "Lie on back, lower back pressed gently into floor, knees at 90°, arms straight up.",
            move = "Slowly extend opposite arm and leg while keeping lower back glued down; alternate smoothly.",
            target = "Rectus Abdominis and deep trunk anti-extension.",
            details = listOf("Exhale slowly as you extend limbs to keep ribs anchored.")
        ),
        simpleGuide(
            name = "Crunches",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(),
            setup = "Knees bent, hands light behind head or across chest.",
            move = "Curl shoulder blades smoothly off floor by shortening distance from ribs to pelvis; lower with control.",
            target = "Rectus Abdominis.",
            details = listOf("Avoid pulling on the neck with your hands.")
        ),
        simpleGuide(
            name = "Farmers Carry",
            primary = listOf(MuscleGroup.FOREARMS, MuscleGroup.UPPER_TRAPS),
            secondary = listOf(MuscleGroup.ABS, MuscleGroup.OBLIQUES, MuscleGroup.GLUTES),
            setup = "Pick up heavy dumbbells/handles tall, shoulders packed down and back, braced trunk.",
            move = "Walk brisk, controlled short steps keeping torso level without leaning side-to-side.",
            target = "Forearms, Upper Trapezius, and lateral core stability.",
            details = listOf("Look straight ahead and keep ribcage stacked over pelvis.")
        ),

        // === CARDIO ===
        simpleGuide(
            name = "Incline Walk",
            primary = listOf(MuscleGroup.GLUTES, MuscleGroup.CALVES),
            secondary = listOf(MuscleGroup.QUADS, MuscleGroup.HAMSTRINGS),
            setup = "Set treadmill incline (6–12%) and sustainable pace; stand tall without gripping handrails.",
            move = "Drive through mid-foot and glutes with natural arm swing.",
            target = "Low-impact aerobic work through Gluteus Maximus, Calves, and Quadriceps.",
            details = listOf("Holding the rails cancels most of the incline workload—lower speed slightly instead.")
        ),
        simpleGuide(
            name = "Rowing Machine",
            primary = listOf(MuscleGroup.LATS, MuscleGroup.QUADS),
            secondary = listOf(MuscleGroup.MID_BACK, MuscleGroup.HAMSTRINGS, MuscleGroup.ABS),
            setup = "Straps across balls of feet, damper typically 4–6 (not 10).",
            move = "Drive order: Legs → Hip lean → Arms pull to lower ribs; reverse on recovery: Arms → Hips → Legs.",
            target = "Full-body power led by Quadriceps and Posterior Chain, finished by Lats/Mid Back.",
            details = listOf("Keep arms straight during the initial leg push.")
        ),
        simpleGuide(
            name = "Cycling",
            primary = listOf(MuscleGroup.QUADS),
            secondary = listOf(MuscleGroup.GLUTES, MuscleGroup.HAMSTRINGS, MuscleGroup.CALVES),
            setup = "Seat height so knee retains a slight 25–30° bend at bottom of pedal stroke.",
            move = "Spin smooth circular cadence (~75–95 rpm) with relaxed upper body.",
            target = "Quadriceps and aerobic conditioning.",
            details = listOf("Seat too low increases knee stress; seat too high causes hips to rock.")
        ),
        simpleGuide(
            name = "Stairmaster",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.CALVES),
            setup = "Stand tall with slight natural forward lean; fingertips light on rails for balance only.",
            move = "Place full foot on each step and press evenly through heel and mid-foot.",
            target = "Quadriceps, Gluteus Maximus, and Calves.",
            details = listOf("Avoid propping bodyweight onto forearms on the rails.")
        ),
        simpleGuide(
            name = "Elliptical",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.CALVES),
            setup = "Keep full feet flat on pedals, tall posture.",
            move = "Smooth continuous stride pushing and pulling handles evenly.",
            target = "Low-impact full-body conditioning.",
            details = listOf("Adding resistance recruits Glutes and Hamstrings more effectively than zero-resistance fast spinning.")
        ),
        simpleGuide(
            name = "Jump Rope",
            primary = listOf(MuscleGroup.CALVES),
            secondary = listOf(MuscleGroup.FOREARMS, MuscleGroup.QUADS),
            setup = "Elbows tucked close to ribs, wrists doing the rope rotation.",
            move = "Small, springy 1–2 inch jumps landing softly on balls of feet.",
            target = "Calves, foot/ankle elasticity, and cardio.",
            details = listOf("Keep jumps low and rhythmic—avoid kicking heels high behind you.")
        ),
        simpleGuide(
            name = "Swim",
            primary = listOf(MuscleGroup.LATS, MuscleGroup.FRONT_DELTS),
            secondary = listOf(MuscleGroup.ABS, MuscleGroup.QUADS, MuscleGroup.TRICEPS),
            setup = "Long horizontal body line, eyes looking down toward pool bottom.",
            move = "Rotate torso smoothly with each catch, driving hand backward past hip.",
            target = "Latissimus Dorsi, shoulders, and aerobic conditioning.",
            details = listOf("Exhale continuously underwater so breaths stay brief and relaxed.")
        ),

        simpleGuide(
            name = "Preacher Hammer Curl",
            primary = listOf(MuscleGroup.BICEPS, MuscleGroup.FOREARMS),
            secondary = listOf(),
            setup = "Armpits snug over top of preacher pad, neutral thumb-up grip on dumbbells.",
            move = "Lower smoothly to a near-full stretch without snapping elbows, curl cleanly up with wrists neutral.",
            target = "Brachialis, Brachioradialis (Forearms), and Biceps Brachii with zero body English.",
            details = listOf("Keep triceps glued to the pad—avoid leaning back to heave the weight up.")
        ),
        simpleGuide(
            name = "Incline Hammer Curl",
            primary = listOf(MuscleGroup.BICEPS, MuscleGroup.FOREARMS),
            secondary = listOf(),
            setup = "Bench set to 45–60°, shoulders back, arms hanging vertically behind torso with neutral thumb-up grip.",
            move = "Curl dumbbells up while keeping elbows pinned slightly behind your ribs; lower slowly to full stretch.",
            target = "Long head of Biceps Brachii, Brachialis, and Forearms under stretch.",
            details = listOf("Don't let elbows drift forward as you fatigue—drop weight slightly to keep the stretched position.")
        ),
        simpleGuide(
            name = "Decline Sit Ups",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES),
            setup = "Hook ankles securely under decline pads, set bench notch/level, hands across chest or lightly behind ears.",
            move = "Tuck chin slightly, curl spine up vertebra-by-vertebra, and control the descent back down without slamming.",
            target = "Rectus Abdominis with progressive gravity leverage via bench notch level.",
            details = listOf("Avoid yanking on the neck or swinging from hip flexors—keep ribs tucked toward pelvis.")
        ),

        simpleGuide(
            name = "Machine Tricep Extension",
            primary = listOf(MuscleGroup.TRICEPS),
            secondary = listOf(),
            setup = "Seat height so elbows align with the machine's pivot axis and back stays pressed against the pad.",
            move = "Press handles down/forward to full elbow lockout, pause briefly, and return smoothly to deep elbow flexion.",
            target = "Triceps Brachii (lateral, medial, and long heads) with stable joint path.",
            details = listOf("Keep shoulders depressed and avoid shrugging or leaning bodyweight over the handles.")
        ),
        simpleGuide(
            name = "Machine Tricep Dip",
            primary = listOf(MuscleGroup.TRICEPS),
            secondary = listOf(MuscleGroup.CHEST, MuscleGroup.FRONT_DELTS),
            setup = "Seat height and torso upright; grip handles with elbows tucked close to sides.",
            move = "Press handles straight down to full lockout, then control back up until elbows reach ~90°.",
            target = "Triceps Brachii with secondary lower Chest and Anterior Deltoid.",
            details = listOf("Keep shoulders packed down away from ears at the top of each rep.")
        ),
        simpleGuide(
            name = "Single Arm Tricep Pushdown",
            primary = listOf(MuscleGroup.TRICEPS),
            secondary = listOf(),
            setup = "High pulley with single D-handle or bare cable ball, upper arm pinned gently beside ribcage.",
            move = "Extend elbow straight down to lockout, slight pause, and return smoothly to full bend.",
            target = "Unilateral Triceps Brachii isolation to even out left/right strength.",
            details = listOf("Keep wrist neutral and elbow stationary so shoulder doesn't press the cable.")
        ),
        simpleGuide(
            name = "EZ Bar Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Grip angled inner/outer cambers comfortably, elbows resting lightly at sides, ribs stacked.",
            move = "Curl bar smoothly to shoulder height without swinging torso; lower with 2–3s control.",
            target = "Biceps Brachii with wrist-friendly semi-supinated angle.",
            details = listOf("Avoid leaning back to start the rep—brace glutes and abs.")
        ),
        simpleGuide(
            name = "Bayesian Cable Curl",
            primary = listOf(MuscleGroup.BICEPS),
            secondary = listOf(MuscleGroup.FOREARMS),
            setup = "Low pulley behind you; step forward 1–2 feet so working arm extends slightly behind torso.",
            move = "Keep upper arm locked back and curl handle smoothly toward shoulder, controlling the stretched return.",
            target = "Biceps Brachii long head with constant cable tension at maximum stretch.",
            details = listOf("Avoid letting shoulder roll forward as you curl.")
        ),
        simpleGuide(
            name = "Reverse Curl",
            primary = listOf(MuscleGroup.FOREARMS),
            secondary = listOf(MuscleGroup.BICEPS),
            setup = "Pronated (palms-down) overhand grip on EZ bar or straight bar, elbows at sides.",
            move = "Curl bar up keeping wrists straight/neutral; lower smoothly without dropping.",
            target = "Brachioradialis, wrist extensors (Forearms), and Brachialis.",
            details = listOf("Keep knuckles level—avoid bending wrists backward under load.")
        ),
        simpleGuide(
            name = "Incline Chest Press",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.FRONT_DELTS, MuscleGroup.TRICEPS),
            setup = "Seat height so handles align with upper chest, shoulder blades retracted and pressed into back pad.",
            move = "Press smoothly up and together to near-lockout; lower slowly to a full controlled stretch.",
            target = "Upper Pectoralis Major (clavicular head) with stable machine path.",
            details = listOf("Keep lower back and shoulder blades anchored rather than shrugging shoulders up.")
        ),
        simpleGuide(
            name = "Decline Bench Press",
            primary = listOf(MuscleGroup.CHEST),
            secondary = listOf(MuscleGroup.TRICEPS, MuscleGroup.FRONT_DELTS),
            setup = "Hook legs securely, retract shoulder blades into decline pad, grip slightly wider than shoulder width.",
            move = "Lower bar/dumbbells under control to lower chest/sternum and press smoothly back over shoulders.",
            target = "Lower/mid Pectoralis Major and Triceps Brachii.",
            details = listOf("Use a spotter or safety pins when barbell pressing on decline.")
        ),
        simpleGuide(
            name = "Machine Lateral Raise",
            primary = listOf(MuscleGroup.SIDE_DELTS),
            secondary = listOf(MuscleGroup.UPPER_TRAPS),
            setup = "Adjust seat so shoulders align with pivot cams; rest outer forearms lightly against pads.",
            move = "Drive elbows out and up to shoulder height with relaxed traps; lower slowly.",
            target = "Lateral Deltoid isolation with smooth resistance curve.",
            details = listOf("Stop at shoulder height and avoid shrugging ears toward shoulders.")
        ),
        simpleGuide(
            name = "Smith Machine Squat",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS, MuscleGroup.ABS),
            setup = "Bar resting across upper traps, feet slightly forward of bar path for upright torso.",
            move = "Descend under control to at least parallel keeping knees tracking over toes; drive smoothly up.",
            target = "Quadriceps and Gluteus Maximus with fixed vertical rail stability.",
            details = listOf("Adjust foot placement slightly forward so heels stay flat at full depth.")
        ),
        simpleGuide(
            name = "Single Leg Press",
            primary = listOf(MuscleGroup.QUADS, MuscleGroup.GLUTES),
            secondary = listOf(MuscleGroup.HAMSTRINGS),
            setup = "Place working foot mid-to-low on sled, non-working foot safely resting off platform, lower back glued to pad.",
            move = "Lower sled smoothly to deep knee/hip bend without tailbone lifting; drive cleanly through mid-foot.",
            target = "Unilateral Quadriceps and Gluteus Maximus strength and symmetry.",
            details = listOf("Stop depth right before lower back peels off the seat pad.")
        ),
        simpleGuide(
            name = "Machine Crunch",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES),
            setup = "Set seat so pivot aligns near mid-torso; lightly grip handles or pad without pulling with arms.",
            move = "Exhale and flex spine forward—bringing ribs toward pelvis—pause briefly and return slowly.",
            target = "Rectus Abdominis with loadable resistance.",
            details = listOf("Focus on curling the torso rather than hinging straight from the hips.")
        ),
        simpleGuide(
            name = "Captain's Chair Leg Raise",
            primary = listOf(MuscleGroup.ABS),
            secondary = listOf(MuscleGroup.OBLIQUES),
            setup = "Forearms firm on pads, shoulders pressed down, lower back anchored against back support.",
            move = "Curl pelvis slightly upward as you raise knees or straight legs; lower slowly without swinging.",
            target = "Lower/full Rectus Abdominis and hip flexors.",
            details = listOf("Posteriorly tilt the pelvis at the top so abs—not just hip flexors—do the work.")
        ),
        simpleGuide(
            name = "Cable Woodchopper",
            primary = listOf(MuscleGroup.OBLIQUES),
            secondary = listOf(MuscleGroup.ABS),
            setup = "Stand side-on to high or mid cable, feet shoulder-width, arms mostly straight.",
            move = "Rotate torso diagonally across body driven by core/hips while keeping arms extended; resist the return.",
            target = "External & Internal Obliques and rotational core stability.",
            details = listOf("Pivot back foot lightly and keep ribcage braced rather than pulling with arms.")
        )
    )

    /**
     * Never returns null. A name found in the catalogue yields the catalogued instance held in the
     * map. Any other name yields a fallback guide that is built anew on every miss. The return
     * type does not say which of the two the caller got. A catalogued entry such as Crunches can
     * also have empty secondary muscles and no pitfalls, so those fields alone do not identify a
     * fallback. getMusclesForExercise and findSameTargetAlternatives both resolve their exercise
     * through this method.
     */
    fun getGuide(exerciseName: String): ExerciseFormGuide {
        // The query is trimmed and then lowercased to match the map's keys, so " pull ups" and
        // "PULL UPS" both find Pull Ups. On a miss, the original string, untrimmed and with its
        // letter case intact, is what the fallback receives. The resulting guide therefore carries
        // the caller's spelling and spacing as its exerciseName.
        return guidesByLowerName[exerciseName.trim().lowercase()]
            ?: buildFallbackGuide(exerciseName)
    }

    /**
     * Returns the primary muscles as the Pair's first value and the secondary muscles as its
     * second. Because it resolves through getGuide, an unknown name still produces a pair. The
     * first list then comes from the keyword rules in buildFallbackGuide and may be empty. The
     * second list is empty for every fallback, since buildFallbackGuide never assigns secondary
     * muscles.
     */
    fun getMusclesForExercise(exerciseName: String): Pair<List<MuscleGroup>, List<MuscleGroup>> {
        // One lookup serves both halves of the pair, so the two lists always come from the same
        // guide, even when that guide is a freshly built fallback.
        val guide = getGuide(exerciseName)
        // The infix to builds the Pair with primary first. Callers that destructure the result as
        // (primary, secondary) depend on this order.
        return guide.primaryMuscles to guide.secondaryMuscles
    }

    // Ranks catalogued candidates by how many primary muscles they share with the given exercise.
    fun findSameTargetAlternatives(
        exerciseName: String,
        availableExerciseNames: List<String>,
        limit: Int = 5
    ): List<String> {
        // The target is resolved through getGuide, so an uncatalogued name still has primary
        // muscles if its text hits a keyword rule in buildFallbackGuide. For example, "Trap Bar
        // Deadlift" matches no earlier rule and resolves to a fallback whose primary list is
        // HAMSTRINGS. Alternatives for it are then ranked against that single muscle.
        val targetGuide = getGuide(exerciseName)
        // With no primary muscles there is nothing to overlap, and every candidate would score
        // zero and be dropped anyway. Returning early skips scanning the candidates. This happens
        // for a fallback whose name hits no keyword, such as "Cable Pull Through".
        if (targetGuide.primaryMuscles.isEmpty()) return emptyList()

        // As a set, the target muscles give a direct membership test in the scoring below. A
        // muscle listed twice in the target counts only once.
        val targeted = targetGuide.primaryMuscles.toSet()

        // Steps: remove the exercise itself by a case-insensitive name comparison, score each
        // remaining candidate, discard those without a score, sort by score, keep the names and
        // cut to limit. sortedByDescending is stable, so candidates with equal scores keep their
        // input order. Example with target Squat (QUADS, GLUTES) and candidates Leg Press, Leg
        // Extension, Hip Thrust, Squat, Bench Press: Squat is removed, Leg Press scores 2, Leg
        // Extension 1, Hip Thrust 1, and Bench Press scores 0 and is discarded. The result is Leg
        // Press, Leg Extension, Hip Thrust. take throws for a negative limit and returns an empty
        // list for zero.
        return availableExerciseNames
            .filterNot { it.equals(exerciseName, ignoreCase = true) }
            .mapNotNull { candidate ->
                val candidateTargets = guidesByLowerName[candidate.lowercase()]
                    ?.primaryMuscles
                    ?.count { it in targeted }
                    ?: return@mapNotNull null
                // A candidate's score is how many of its primary muscles lie in the target set.
                // Candidates are looked up in the map with lowercase() only, not through getGuide.
                // A name must therefore equal a catalogued name apart from letter case, or the
                // elvis returns null and mapNotNull drops it, even if a keyword rule would have
                // given it muscles. Catalogued candidates that score 0 are dropped here, so every
                // returned name shares at least one primary muscle with the target. A name listed
                // twice in the input is scored and returned twice.
                if (candidateTargets > 0) candidate to candidateTargets else null
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(limit)
    }

    /**
     * Builds the opening of a question about the exercise. The text ends with the label "My
     * question: " and a trailing space, so whatever is appended reads as the question itself. Any
     * guide works, catalogued or fallback, and the default PromptWorkoutContext() is used when the
     * caller passes none. Only the exercise name, primaryMuscles, quickSetup, quickMove,
     * targetFocus and each pitfall's mistake reach the text. Secondary muscles, details, and
     * pitfall explanations, fixes and related names are left out.
     */
    fun buildAiPrompt(
        guide: ExerciseFormGuide,
        context: PromptWorkoutContext = PromptWorkoutContext()
    ): String {
        // Sections are appended in a fixed order. First comes the opening sentence with its
        // optional parenthetical. Then machine settings, the form note and today's note follow,
        // each on its own line and only when present. A blank line comes next, then the request
        // and the summary bullets, and finally another blank line and the question label.
        val builder = StringBuilder()
        // The exercise name is inserted exactly as the guide holds it. For a fallback guide, that
        // is the caller's original, untrimmed string passed to getGuide.
        builder.append("I am in the gym doing ${guide.exerciseName}")
        
        // Collects the optional parts of the parenthetical in a fixed order: weight, then reps,
        // then gym name. Absent parts are skipped, so the parentheses appear only when at least
        // one part survives.
        val nums = mutableListOf<String>()
        // A non-null weight is formatted by AutoPopulateEngine.fmtNum and followed by " lb". A
        // null weight adds nothing.
        context.weightLbs?.let { nums.add("${AutoPopulateEngine.fmtNum(it)} lb") }
        // Any non-null rep count is written as given, zero included. For example, 8 becomes "8
        // reps".
        context.reps?.let { nums.add("$it reps") }
        // The gym name is kept only when it is non-null, not blank, and not exactly "Unassigned".
        // The comparison is case-sensitive, so "unassigned" would still be written. The name is
        // added as typed, with no label before it.
        context.gymName?.takeIf { it.isNotBlank() && it != "Unassigned" }?.let { nums.add(it) }
        
        if (nums.isNotEmpty()) {
            // All surviving parts go inside one pair of parentheses, separated by a comma and a
            // space.
            builder.append(" (${nums.joinToString(", ")})")
        }
        // The period and newline close the first sentence whether or not the parenthetical was
        // added. Every later section therefore starts on a fresh line.
        builder.append(".\n")
        
        // With no settings this section is skipped entirely, so no empty "Machine settings:" line
        // appears.
        if (context.machineSettings.isNotEmpty()) {
            // Each setting is written as key, colon, value, and the pairs are joined by a comma
            // and a space on one line that ends in a period. For example, two settings give
            // "Machine settings: Seat: 4, Back: 2." Keys and values are inserted verbatim.
            builder.append("Machine settings: ${context.machineSettings.joinToString(", ") { "${it.key}: ${it.value}" }}.\n")
        }
        
        // isNotBlank omits notes that are empty or contain only whitespace. Any note with a
        // visible character is included in full, surrounding spaces and all.
        if (context.pinnedNote.isNotBlank()) {
            // The note is wrapped in double quotes without escaping, so quote marks inside the
            // note appear unchanged in the output.
            builder.append("My form note: \"${context.pinnedNote}\".\n")
        }
        
        // Follows the same rule as the pinned note: blank session notes are omitted, and all
        // others go in as they are.
        if (context.sessionNote.isNotBlank()) {
            // This note is labelled differently from the pinned note, so the text keeps the two
            // sources apart: the pinned one reads as the form note, this one as today's note.
            builder.append("Today's note: \"${context.sessionNote}\".\n")
        }
        
        // The leading newline leaves a blank line between the context lines and the request. The
        // request states that the bullets after it are a summary the app already shows.
        builder.append("\nI'm looking for brief, scannable form guidance so I can get right back to my workout (short bullets, no fluff). My app already gives me this summary:\n")
        // Primary muscles are rendered with displayKeyLabel and joined by a comma and a space.
        // When the list is empty, as for a fallback whose name matched no keyword, the line reads
        // "- Target: " with nothing after the label.
        builder.append("- Target: ${guide.primaryMuscles.joinToString(", ") { it.displayKeyLabel() }}\n")
        // Setup, movement and focus are copied verbatim from the guide. For a fallback guide these
        // are the fixed generic sentences from buildFallbackGuide, whatever the exercise name.
        builder.append("- Setup: ${guide.quickSetup}\n")
        // Each bullet ends with a newline of its own, so each field appears as one bullet line in
        // the output.
        builder.append("- Movement: ${guide.quickMove}\n")
        // For a fallback guide, targetFocus names the primary muscles joined by "and", or gives a
        // generic sentence when there are none.
        builder.append("- Focus: ${guide.targetFocus}\n")
        // Fallback guides always have an empty pitfall list. This bullet therefore appears only
        // for catalogued entries that define pitfalls, such as Squat or Overhead Press.
        if (guide.pitfalls.isNotEmpty()) {
            // Only each pitfall's mistake text is included, in list order, separated by a
            // semicolon and a space. For Overhead Press the bullet reads "Pitfalls noted: Leaning
            // back and flaring the ribs; Pressing out in front of your face instead of straight
            // up".
            builder.append("- Pitfalls noted: ${guide.pitfalls.joinToString("; ") { it.mistake }}\n")
        }
        
        // The blank line and label come last, with a trailing space and no newline. Text
        // concatenated onto the returned string therefore continues on the same line, right after
        // the label.
        builder.append("\nMy question: ")
        // The builder is local to this call, so each invocation produces an independent string
        // with no state carried between calls.
        return builder.toString()
    }

    /** "lat" and "ab" at the start of a word, so "flat" and "cable" don't match. */
    private val latWordStart = Regex("\\blat")
    /**
     * Both regexes are compiled once, as object properties, and reused on every fallback build.
     * They always run on text that is already lowercased, so they need no case-insensitive flag.
     * The word boundary is satisfied at the start of the string or after any non-word character,
     * so "ab-wheel" and " ab roller" both match.
     */
    private val abWordStart = Regex("\\bab")

    /**
     * Builds a generic guide for a name that is not in the catalogue. Only the primary muscle list
     * and the targetFocus sentence depend on the name. Secondary muscles and pitfalls are always
     * empty, and the setup, movement and detail text is the same fixed wording for every name. The
     * name, unchanged, becomes exerciseName. Nothing is cached, so repeated misses for the same
     * name rebuild an equal guide each time.
     */
    private fun buildFallbackGuide(name: String): ExerciseFormGuide {
        // Lowercasing lets every keyword below be written in lowercase. The name is not trimmed,
        // but substring checks find keywords anywhere, and a leading space still counts as a word
        // boundary for the regexes, so surrounding spaces do not change which rule fires.
        val lower = name.lowercase()
        // Matching is plain substring search, so a keyword also fires inside longer words, except
        // "lat" and "ab", which match only at the start of a word. Moving a line changes which
        // muscles such names receive.
        val primary = when {
            "rear delt" in lower || "face pull" in lower -> listOf(MuscleGroup.REAR_DELTS)
            "lateral" in lower || "side raise" in lower -> listOf(MuscleGroup.SIDE_DELTS)
            "overhead" in lower || "shoulder" in lower || "arnold" in lower -> listOf(MuscleGroup.FRONT_DELTS)
            "pull up" in lower || "pulldown" in lower || latWordStart.containsMatchIn(lower) -> listOf(MuscleGroup.LATS)
            "row" in lower -> listOf(MuscleGroup.MID_BACK, MuscleGroup.LATS)
            "bench" in lower || "chest" in lower || "pec" in lower || "fly" in lower || "push up" in lower -> listOf(MuscleGroup.CHEST)
            "tricep" in lower || "skull" in lower || "dip" in lower -> listOf(MuscleGroup.TRICEPS)
            "bicep" in lower || "curl" in lower -> listOf(MuscleGroup.BICEPS)
            "squat" in lower || "leg press" in lower || "leg ext" in lower || "lunge" in lower -> listOf(MuscleGroup.QUADS)
            "deadlift" in lower || "rdl" in lower || "leg curl" in lower -> listOf(MuscleGroup.HAMSTRINGS)
            "hip thrust" in lower || "glute" in lower -> listOf(MuscleGroup.GLUTES)
            "calf" in lower -> listOf(MuscleGroup.CALVES)
            // Reached only when no earlier rule matched. "Lying Leg Raise" lands here through "leg
            // raise" and gets ABS, and "Ab Wheel" lands here through abWordStart. Earlier rules
            // take precedence everywhere in the when: "Walking Lunge" is claimed by the lunge rule
            // and gets QUADS before the run/walk rule below is ever tested. Likewise, "Cable Rear
            // Delt Row" gets REAR_DELTS from the first rule instead of the row pair.
            abWordStart.containsMatchIn(lower) || "crunch" in lower || "plank" in lower || "leg raise" in lower -> listOf(MuscleGroup.ABS)
            "run" in lower || "walk" in lower || "bike" in lower || "cycle" in lower -> listOf(MuscleGroup.QUADS, MuscleGroup.CALVES)
            else -> emptyList()
        }
        // Assembles the guide from the keyword-derived primary list and fixed wording. targetFocus
        // depends only on whether that list is empty. Example: "Seated Row Machine" reaches the
        // row rule, so primary is MID_BACK then LATS. targetFocus becomes "Primary load on", then
        // both labels joined by " and ", then a period. A name that matches nothing gets the
        // generic tension sentence instead.
        return ExerciseFormGuide(
            exerciseName = name,
            primaryMuscles = primary,
            secondaryMuscles = emptyList(),
            quickSetup = "Set a stable brace and pick a load you can control through full range.",
            quickMove = "Move smoothly through the active range with a brief pause at peak contraction.",
            targetFocus = if (primary.isNotEmpty()) {
                "Primary load on ${primary.joinToString(" and ") { it.displayKeyLabel() }}."
            } else {
                "Keep tension on the target muscle without swinging or shrugging."
            },
            details = listOf(
                "Control the eccentric (lowering) phase for 2–3 seconds instead of dropping the weight.",
                "Stop the set if joint alignment breaks down or momentum takes over."
            ),
            pitfalls = emptyList()
        )
    }

    /**
     * Shorthand constructor used by the catalogue. Each parameter is passed unchanged to the
     * matching ExerciseFormGuide field: name to exerciseName, primary to primaryMuscles, secondary
     * to secondaryMuscles, setup to quickSetup, move to quickMove, target to targetFocus, plus
     * details and pitfalls. pitfalls defaults to an empty list, so entries without pitfalls can
     * omit it. It is called while allGuides is being initialized. Because it is a function rather
     * than a property, it can be called at that point even though it is declared further down.
     */
    private fun simpleGuide(
        name: String,
        primary: List<MuscleGroup>,
        secondary: List<MuscleGroup>,
        setup: String,
        move: String,
        target: String,
        details: List<String>,
        pitfalls: List<FormPitfall> = emptyList()
    ) = ExerciseFormGuide(
        exerciseName = name,
        primaryMuscles = primary,
        secondaryMuscles = secondary,
        quickSetup = setup,
        quickMove = move,
        targetFocus = target,
        details = details,
        pitfalls = pitfalls
    )
}
