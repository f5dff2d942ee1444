package com.exercise.setlog.ui.components

import com.exercise.setlog.domain.MuscleGroup

/**
 * Placeholder art for the body map: plain rectangles and ellipses, one part per muscle group a
 * figure shows (FRONT or BACK side, BOTH on each), as SVG path data in the 1448 x 1448 box the map
 * draws. The front figure stands in x 0..724, the back one in x 724..1448; paired muscles get a
 * mirrored shape on each side of the figure's centre line.
 */
internal object AnatomicalSvgPaths {
    private const val FRONT_CENTER = 362f
    private const val BACK_CENTER = 1086f

    private fun rect(x: Float, y: Float, w: Float, h: Float) = "M$x,${y}h${w}v${h}h${-w}z"

    private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) =
        "M${cx - rx},${cy}a$rx,$ry 0 1,0 ${2 * rx},0a$rx,$ry 0 1,0 ${-2 * rx},0z"

    /** The rect at x and its mirror image across the figure's centre line. */
    private fun pairRect(center: Float, x: Float, y: Float, w: Float, h: Float) =
        listOf(rect(x, y, w, h), rect(2 * center - x - w, y, w, h))

    private fun pairEllipse(center: Float, cx: Float, cy: Float, rx: Float, ry: Float) =
        listOf(ellipse(cx, cy, rx, ry), ellipse(2 * center - cx, cy, rx, ry))

    /** Head, neck, torso, arms and legs of a figure whose left edge is at x. */
    private fun outline(x: Float): String = listOf(
        ellipse(x + 362f, 110f, 62f, 78f),
        rect(x + 332f, 180f, 60f, 30f),
        rect(x + 232f, 200f, 260f, 570f),
        rect(x + 160f, 220f, 66f, 560f),
        rect(x + 498f, 220f, 66f, 560f),
        rect(x + 246f, 770f, 110f, 630f),
        rect(x + 368f, 770f, 110f, 630f),
    ).joinToString("")

    val FRONT_OUTLINE: String = outline(0f)
    val BACK_OUTLINE: String = outline(724f)

    val FRONT_PARTS: List<SvgMusclePart> = listOf(
        SvgMusclePart(MuscleGroup.UPPER_TRAPS, paths = pairRect(FRONT_CENTER, 282f, 204f, 60f, 30f)),
        SvgMusclePart(MuscleGroup.FRONT_DELTS, paths = pairEllipse(FRONT_CENTER, 250f, 252f, 26f, 30f)),
        SvgMusclePart(MuscleGroup.SIDE_DELTS, paths = pairEllipse(FRONT_CENTER, 193f, 250f, 26f, 28f)),
        SvgMusclePart(MuscleGroup.CHEST, paths = pairRect(FRONT_CENTER, 252f, 290f, 104f, 100f)),
        SvgMusclePart(MuscleGroup.BICEPS, paths = pairEllipse(FRONT_CENTER, 193f, 380f, 24f, 70f)),
        SvgMusclePart(MuscleGroup.FOREARMS, paths = pairRect(FRONT_CENTER, 168f, 480f, 50f, 200f)),
        SvgMusclePart(MuscleGroup.ABS, paths = listOf(rect(320f, 410f, 84f, 250f))),
        SvgMusclePart(MuscleGroup.OBLIQUES, paths = pairRect(FRONT_CENTER, 252f, 420f, 56f, 220f)),
        SvgMusclePart(MuscleGroup.QUADS, paths = pairRect(FRONT_CENTER, 254f, 830f, 72f, 300f)),
        SvgMusclePart(MuscleGroup.ADDUCTORS, paths = pairRect(FRONT_CENTER, 330f, 800f, 24f, 220f)),
    )

    val BACK_PARTS: List<SvgMusclePart> = listOf(
        SvgMusclePart(MuscleGroup.UPPER_TRAPS, paths = listOf(rect(1030f, 204f, 112f, 56f))),
        SvgMusclePart(MuscleGroup.REAR_DELTS, paths = pairEllipse(BACK_CENTER, 974f, 252f, 26f, 30f)),
        SvgMusclePart(MuscleGroup.SIDE_DELTS, paths = pairEllipse(BACK_CENTER, 917f, 250f, 26f, 28f)),
        SvgMusclePart(MuscleGroup.MID_BACK, paths = listOf(rect(1040f, 272f, 92f, 130f))),
        SvgMusclePart(MuscleGroup.LATS, paths = pairRect(BACK_CENTER, 962f, 300f, 70f, 200f)),
        SvgMusclePart(MuscleGroup.LOWER_BACK, paths = listOf(rect(1040f, 520f, 92f, 130f))),
        SvgMusclePart(MuscleGroup.TRICEPS, paths = pairEllipse(BACK_CENTER, 917f, 380f, 24f, 70f)),
        SvgMusclePart(MuscleGroup.FOREARMS, paths = pairRect(BACK_CENTER, 892f, 480f, 50f, 200f)),
        SvgMusclePart(MuscleGroup.GLUTES, paths = pairRect(BACK_CENTER, 976f, 680f, 102f, 110f)),
        SvgMusclePart(MuscleGroup.ABDUCTORS, paths = pairEllipse(BACK_CENTER, 962f, 730f, 10f, 44f)),
        SvgMusclePart(MuscleGroup.HAMSTRINGS, paths = pairRect(BACK_CENTER, 980f, 820f, 90f, 260f)),
        SvgMusclePart(MuscleGroup.CALVES, paths = pairEllipse(BACK_CENTER, 1025f, 1200f, 40f, 110f)),
    )
}
