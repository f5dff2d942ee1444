/*
 * Fixed catalogue of muscle groups, each carrying a common label, an anatomical label, the body
 * side it sits on and a lowercase slug string. Constants can be iterated or used as keys, as in
 * per-muscle set counts. Slugs are not unique, so a slug cannot map back to one constant.
 */
package com.exercise.setlog.domain

enum class MuscleGroup(
    val commonName: String,
    val anatomicalName: String,
    val side: BodySide,
    val muscleWikiSlug: String
) {
    CHEST("Chest", "Pectoralis Major", BodySide.FRONT, "chest"),
    /**
     * FRONT_DELTS, SIDE_DELTS and REAR_DELTS all share the slug "shoulders". UPPER_TRAPS and
     * MID_BACK share "traps", GLUTES and ABDUCTORS share "glutes", and QUADS and ADDUCTORS share
     * "quads".
     */
    FRONT_DELTS("Front Delts", "Anterior Deltoid", BodySide.FRONT, "shoulders"),
    SIDE_DELTS("Side Delts", "Lateral Deltoid", BodySide.BOTH, "shoulders"),
    REAR_DELTS("Rear Delts", "Posterior Deltoid", BodySide.BACK, "shoulders"),
    UPPER_TRAPS("Upper Traps", "Upper Trapezius", BodySide.BOTH, "traps"),
    MID_BACK("Mid Back", "Rhomboids & Mid Trapezius", BodySide.BACK, "traps"),
    LATS("Lats", "Latissimus Dorsi", BodySide.BACK, "lats"),
    LOWER_BACK("Lower Back", "Erector Spinae", BodySide.BACK, "lowerback"),
    BICEPS("Biceps", "Biceps Brachii", BodySide.FRONT, "biceps"),
    TRICEPS("Triceps", "Triceps Brachii", BodySide.BACK, "triceps"),
    FOREARMS("Forearms", "Brachioradialis & Flexors", BodySide.BOTH, "forearms"),
    ABS("Abs", "Rectus Abdominis", BodySide.FRONT, "abdominals"),
    OBLIQUES("Obliques", "External Obliques", BodySide.FRONT, "obliques"),
    QUADS("Quads", "Quadriceps", BodySide.FRONT, "quads"),
    HAMSTRINGS("Hamstrings", "Hamstrings", BodySide.BACK, "hamstrings"),
    GLUTES("Glutes", "Gluteus Maximus", BodySide.BACK, "glutes"),
    /**
     * The common name "Outer Hips" differs from the constant name, so labels should come from
     * commonName, not name.
     */
    ABDUCTORS("Outer Hips", "Gluteus Medius", BodySide.BACK, "glutes"),
    ADDUCTORS("Inner Thighs", "Hip Adductors", BodySide.FRONT, "quads"),
    CALVES("Calves", "Gastrocnemius & Soleus", BodySide.BACK, "calves");

    /**
     * Anatomical name first, common name in brackets; for example, CHEST gives "Pectoralis Major
     * (Chest)".
     */
    fun displayKeyLabel(): String = "$anatomicalName ($commonName)"
}
