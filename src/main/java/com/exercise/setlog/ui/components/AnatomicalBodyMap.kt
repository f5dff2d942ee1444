/*
 * Draws exercise thumbnails: a front and back body figure whose muscle parts are tinted either by
 * highlight lists or by a heat map, plus small tiles for workout heat, run routes and swims.
 * AnatomicalBodyMap passes the same inputs to two BodySvgFigure canvases. Each canvas scales a
 * shared 724×1448 virtual space onto its own size, shifts the back figure left by 724, and maps
 * taps back into that space. The mini tiles share one tile shape, border and background. Heat
 * thumbnails come from MiniBodyMapBitmapCache, and route thumbnails are built from normalized x,y
 * pairs.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentCyan
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import kotlin.math.max

// ─── SVG Vector Constants ────────────────────────────────────────────────────

internal val StructuralFill      = Color(0xFF1A222D)
/**
 * Fill for muscle parts that match no list, and for heat-map parts whose heat is at or below 0.01.
 */
private val InactiveMuscleFill  = Color(0xFF253040)
/**
 * Stroke for the body outline; parts with no primary muscle use it at 45% alpha.
 */
internal val OutlineStrokeColor  = Color(0xFF475569)

// ─── Composable: AnatomicalBodyMap ──────────────────────────────────────────

/**
 * Renders a front + rear body schematic from imported SVG vector data.
 *
 * [primaryMuscles]        — filled with emerald
 * [secondaryMuscles]      — filled with blue
 * [pitfallMuscles]        — filled with amber
 * [focusedPitfallMuscles] — filled with coral
 * [muscleHeat]            — when set, parts are tinted by heat instead
 *
 * Precedence: focused pitfalls > primary > pitfalls > secondary.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AnatomicalBodyMap(
    primaryMuscles: List<MuscleGroup>,
    secondaryMuscles: List<MuscleGroup> = emptyList(),
    pitfallMuscles: List<MuscleGroup> = emptyList(),
    focusedPitfallMuscles: List<MuscleGroup> = emptyList(),
    modifier: Modifier = Modifier,
    showLegend: Boolean = true,
    onMuscleTap: ((MuscleGroup) -> Unit)? = null,
    muscleHeat: Map<MuscleGroup, Float>? = null,
    selectedMuscle: MuscleGroup? = null,
) {
    // Rounded, bordered card that holds the two figures and the optional legend.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceElevated)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Front + Rear
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The front figure's geometry already starts at virtual x 0, so it needs no shift.
            BodySvgFigure(
                label = "FRONT",
                outline = ParsedBodyAssets.frontOutline,
                parts = ParsedBodyAssets.frontParts,
                xOffset = 0f,
                primaryMuscles = primaryMuscles,
                secondaryMuscles = secondaryMuscles,
                pitfallMuscles = pitfallMuscles,
                focusedPitfallMuscles = focusedPitfallMuscles,
                onMuscleTap = onMuscleTap,
                muscleHeat = muscleHeat,
                selectedMuscle = selectedMuscle,
                modifier = Modifier.weight(1f)
            )
            // The back figure's geometry lies at virtual x 724..1448; an xOffset of 724 shifts it
            // into its own canvas and is added back when a tap is mapped.
            BodySvgFigure(
                label = "BACK",
                outline = ParsedBodyAssets.backOutline,
                parts = ParsedBodyAssets.backParts,
                xOffset = 724f,
                primaryMuscles = primaryMuscles,
                secondaryMuscles = secondaryMuscles,
                pitfallMuscles = pitfallMuscles,
                focusedPitfallMuscles = focusedPitfallMuscles,
                onMuscleTap = onMuscleTap,
                muscleHeat = muscleHeat,
                selectedMuscle = selectedMuscle,
                modifier = Modifier.weight(1f)
            )
        }

        // Legend
        if (showLegend && (primaryMuscles.isNotEmpty() || secondaryMuscles.isNotEmpty() || pitfallMuscles.isNotEmpty())) {
            // Once any pitfall is focused, the legend lists only the focused ones instead of the
            // full pitfall list.
            val activePitfalls = if (focusedPitfallMuscles.isNotEmpty()) focusedPitfallMuscles else pitfallMuscles
            // Chips wrap onto new lines when they don't fit the card width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each primary gets a chip as given, with no deduplication.
                primaryMuscles.forEach {
                    AnatomicalKeyChip(AccentEmerald, it.displayKeyLabel(), "Primary")
                }
                // A support chip appears only when that muscle is neither primary nor among the
                // active pitfalls, so each muscle is labelled once.
                secondaryMuscles.filter { it !in primaryMuscles }
                    .filter { it !in activePitfalls }
                    .forEach {
                    AnatomicalKeyChip(AccentBlue, it.displayKeyLabel(), "Support")
                }
                // Pitfalls that are also primary are skipped, and distinct() removes repeats. They
                // are coral whenever that muscle is in the focused list, which is every chip once
                // any pitfall is focused.
                activePitfalls.filter { it !in primaryMuscles }.distinct().forEach {
                    AnatomicalKeyChip(
                        if (focusedPitfallMuscles.contains(it)) DangerCoral else AccentAmber,
                        it.displayKeyLabel(),
                        "Pitfall"
                    )
                }
            }
        }
    }
}

/**
 * One legend entry: a colour dot, the muscle label and its role word.
 */
@Composable
private fun AnatomicalKeyChip(color: Color, label: String, sublabel: String) {
    Row(
        modifier = Modifier
            .padding(horizontal = 2.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The 7dp dot uses the same colour as the muscle's fill.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color)
        )
        // The muscle label is drawn slightly translucent so the role word beside it reads as
        // secondary.
        Text(
            label,
            color = TextPrimary.copy(alpha = 0.92f),
            fontSize = 11.sp,
            style = MaterialTheme.typography.labelMedium
        )
        // The role word, such as "Primary", "Support" or "Pitfall", is set smaller in the
        // secondary text colour.
        Text(
            sublabel,
            color = TextSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Draws one side of the body from parsed paths. The same muscle lists decide each part's fill and
 * stroke, and taps are resolved to the top-most part that has a muscle. xOffset picks which
 * 724-wide slice of the virtual space is shown.
 */
@Composable
private fun BodySvgFigure(
    label: String,
    outline: Path,
    parts: List<ParsedSvgPart>,
    xOffset: Float,
    primaryMuscles: List<MuscleGroup>,
    secondaryMuscles: List<MuscleGroup>,
    pitfallMuscles: List<MuscleGroup>,
    focusedPitfallMuscles: List<MuscleGroup>,
    onMuscleTap: ((MuscleGroup) -> Unit)?,
    muscleHeat: Map<MuscleGroup, Float>? = null,
    selectedMuscle: MuscleGroup? = null,
    modifier: Modifier = Modifier,
) {
    // Caption above and canvas below, centred in the half-width slot the Row gives this figure.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The side caption, such as "FRONT" or "BACK", sits above the figure with wide letter
        // spacing.
        Text(
            label,
            color = TextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.labelMedium
        )
        // The 0.5 aspect ratio matches 724/1448, so scaleX equals scaleY and the figure is not
        // stretched.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.5f)
                .then(
                    if (onMuscleTap != null) {
                        // Keyed on parts, xOffset and onMuscleTap so the gesture handler is
                        // rebuilt when the figure's geometry or the tap callback changes.
                        Modifier.pointerInput(parts, xOffset, onMuscleTap) {
                            // Converts a tap to virtual coordinates. On a 200×400 px back canvas,
                            // a tap at (100, 200) gives vx = 100/200·724 + 724 = 1086 and vy =
                            // 200/400·1448 = 724. Parts are drawn in list order, so lastOrNull
                            // picks the one painted on top. Parts without a primary muscle never
                            // take the tap.
                            detectTapGestures(onTap = { tapOffset ->
                                // Map local tap back to virtual coordinates
                                val vx = (tapOffset.x / size.width * 724f + xOffset).toInt()
                                val vy = (tapOffset.y / size.height * 1448f).toInt()
                                // Reverse iterate to find top-most matching part
                                val hit = parts.lastOrNull { part ->
                                    part.primaryMuscle != null &&
                                    part.hitRegions.any { region -> region.contains(vx, vy) }
                                }
                                hit?.primaryMuscle?.let { onMuscleTap(it) }
                            })
                        }
                    } else Modifier
                )
        ) {
            // Both scale factors come from the canvas size, so stroke widths below are in virtual
            // units and grow or shrink with the figure.
            val s = size
            val scaleX = s.width / 724f
            val scaleY = s.height / 1448f
            
            // Scale is applied first and the translate second, so the -xOffset shift is measured
            // in virtual units, not pixels.
            withTransform({
                scale(scaleX, scaleY, pivot = Offset.Zero)
                if (xOffset != 0f) {
                    translate(left = -xOffset, top = 0f)
                }
            }) {
                // ── Outline ────────────────────────────
                drawPath(outline, StructuralFill, style = Fill)
                // The outline is filled and then stroked with the same path, so the stroke sits on
                // top of the fill edge.
                drawPath(outline, OutlineStrokeColor, style = Stroke(width = 3.5f))

                // ── Parts ──────────────────────────────────────
                parts.forEach { part ->
                    val isPrimary = part.primaryMuscle
                    // A part can also answer to an alias muscle, which counts for heat, selection
                    // and every list check.
                    val alias = part.secondaryAlias
                    
                    // Heat is the larger of the primary and alias values, with missing entries
                    // read as 0, clamped to 0..1. For example, 0.3 and 1.4 give 1.0.
                    val t = if (muscleHeat != null) {
                        val hPrim = if (isPrimary != null) (muscleHeat[isPrimary] ?: 0f) else 0f
                        val hAlias = if (alias != null) (muscleHeat[alias] ?: 0f) else 0f
                        max(hPrim, hAlias).coerceIn(0f, 1f)
                    } else 0f
                    
                    // Selection matches on either the primary or the alias and is computed even
                    // without a heat map, where it only thickens the stroke.
                    val isSelected = selectedMuscle != null && (isPrimary == selectedMuscle || alias == selectedMuscle)

                    // A part matches a list when its primary or its alias is in it. A part with no
                    // primary never matches, even if its alias is in the list.
                    fun isMuscleHit(list: List<MuscleGroup>, name: MuscleGroup?): Boolean {
                        if (name == null) return false
                        return name in list || (alias != null && alias in list)
                    }
                    
                    // Fill priority: Heatmap > Focused pitfall > Primary > Pitfall > Secondary
                    val targetFill = when {
                        // Parts with no muscle are painted like the body outline, so they read as
                        // structure.
                        isPrimary == null -> StructuralFill
                        // When a heat map is given it replaces the list-based colouring entirely,
                        // even if the lists are not empty.
                        muscleHeat != null -> {
                            // Interpolate from the resting colour toward the accent
                            if (t > 0.01f) {
                                // The heat ramp starts from this dark teal and ends at emerald.
                                val startColor = Color(0xFF1A3A36) // muscle resting color
                                val endColor = AccentEmerald
                                // Heat 0.02 or more maps into 0.25..1 so even light heat is
                                // visible. For example, t = 0.4 gives lerpT = 0.25 + 0.3 = 0.55.
                                val lerpT = (0.25f + 0.75f * t).coerceIn(0f, 1f) // scale intensity for visibility
                                val color = lerp(startColor, endColor, lerpT)
                                // dim unselected parts while a muscle is selected
                                if (selectedMuscle != null && !isSelected) {
                                    color.copy(alpha = 0.45f)
                                } else {
                                    color.copy(alpha = 0.92f)
                                }
                            } else InactiveMuscleFill
                        }
                        // The nested checks set the precedence: focused pitfall gives coral (else
                        // branch), then primary emerald, then pitfall amber, then secondary blue,
                        // otherwise inactive.
                        !isMuscleHit(focusedPitfallMuscles, isPrimary) -> {
                            if (!isMuscleHit(primaryMuscles, isPrimary)) {
                                if (!isMuscleHit(pitfallMuscles, isPrimary)) {
                                    if (!isMuscleHit(secondaryMuscles, isPrimary)) InactiveMuscleFill
                                    else AccentBlue.copy(alpha = 0.68f)
                                } else {
                                    AccentAmber.copy(alpha = 0.78f)
                                }
                            } else AccentEmerald.copy(alpha = 0.88f)
                        }
                        else -> DangerCoral.copy(alpha = 0.9f)
                    }

                    // High visibility contextual border strokes
                    val strokeOutline = when {
                        // Non-muscle parts get a faint outline so they blend into the silhouette.
                        isPrimary == null -> OutlineStrokeColor.copy(alpha = 0.45f)
                        // The selected part gets a near-white stroke in heat mode whatever its
                        // heat.
                        muscleHeat != null && isSelected -> Color.White.copy(alpha = 0.92f)
                        // Warm parts get a mint edge whose alpha grows with heat: t = 0.5 gives
                        // 0.575, and t = 1 gives 0.8.
                        muscleHeat != null && t > 0.01f -> Color(0xFF99F6E4).copy(alpha = 0.35f + t * 0.45f)
                        // Cold parts in heat mode get a dark edge, which is the same as unmatched
                        // parts in list mode.
                        muscleHeat != null -> Color(0xFF141B24)
                        // Same precedence as the fill, each role using a paler edge tint of its
                        // own colour.
                        !isMuscleHit(focusedPitfallMuscles, isPrimary) -> {
                            if (!isMuscleHit(primaryMuscles, isPrimary)) {
                                if (!isMuscleHit(pitfallMuscles, isPrimary)) {
                                    if (!isMuscleHit(secondaryMuscles, isPrimary)) Color(0xFF141B24)
                                    else Color(0xFFBFDBFE)
                                } else {
                                    Color(0xFFFDE68A)
                                }
                            } else Color(0xFF99F6E4)
                        }
                        else -> Color(0xFFFFC5C5)
                    }

                    // Parts with several subpaths paint each one with the same fill and stroke.
                    part.composePaths.forEach { p ->
                        drawPath(p, targetFill, style = Fill)
                        // The stroke is 3.5 virtual units when the part is selected and 2.0
                        // otherwise, so the selection shows in both colouring modes.
                        drawPath(
                            p, 
                            color = strokeOutline, 
                            style = Stroke(width = if (isSelected) 3.5f else 2.0f)
                        )
                    }
                }
            }
        }
    }
}

// ============================================================
// ── Mini Body Map (tiny silhouette for PR chips) ──
// ============================================================

private val MiniTileBg       = Color(0xFF151B24)
/**
 * Internal fill for inactive muscles in the mini silhouette, visible to other files in this
 * module.
 */
internal val MiniInactiveFill = Color(0xFF283344)
/**
 * Internal colour for the low end of the mini heat scale, visible to other files in this module.
 */
internal val MiniHeatLow      = Color(0xFF1D4D42)

// Shared top-level shape so every tile reuses the same instance.
private val MiniTileShape        = RoundedCornerShape(12.dp)
/**
 * The tile border is SurfaceOutline at 70% alpha, drawn at 0.75dp on every tile.
 */
private val MiniTileBorderColor  = SurfaceOutline.copy(alpha = 0.7f)
// Run-path styles: a translucent glow layer under the solid line.
private val MiniRunGlowColor  = AccentBlue.copy(alpha = 0.28f)
/**
 * The glow is wider (6) than the line (2.6). Both widths are raw pixels, and round caps and joins
 * soften the route's corners and ends.
 */
private val MiniRunGlowStroke = Stroke(width = 6f,   cap = StrokeCap.Round, join = StrokeJoin.Round)
private val MiniRunLineStroke = Stroke(width = 2.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)

/**
 * Mini workout thumbnail backed by MiniBodyMapBitmapCache.
 *
 * The heat map is rendered to a bitmap by the cache and drawn with Image().
 */
@Composable
fun MiniWorkoutBodyMap(
    muscleHeat: Map<MuscleGroup, Float>,
    modifier: Modifier = Modifier
) {
    // Density-aware bitmap size: convert 46dp to physical px, kept within 64..192.
    val bitmapSizePx = with(LocalDensity.current) { 46.dp.roundToPx() }.coerceIn(64, 192)

    // Fetched again only when the heat map or the bitmap size changes.
    val staticBitmap = remember(muscleHeat, bitmapSizePx) {
        // The cache renders or reuses a square bitmap of this pixel size for this heat map. At
        // density 2.0 the size is 92 px. At 1.0, 46 px is raised to 64, and at 4.5, 207 px is
        // capped at 192.
        MiniBodyMapBitmapCache.getOrRender(muscleHeat, bitmapSizePx)
    }

    // 52dp tile with 3dp inner padding; the bitmap is stretched to fill what remains.
    Box(
        modifier = modifier
            .size(52.dp)
            .clip(MiniTileShape)
            .background(MiniTileBg)
            .border(0.75f.dp, MiniTileBorderColor, MiniTileShape)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            bitmap = staticBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Mini running map badge for history cards.
 * Uses a cached path so each row does not recompute route math while scrolling.
 */
@Composable
fun MiniRunBadgePreview(
    normalizedCoords: FloatArray,
    modifier: Modifier = Modifier
) {
    // Same 52dp tile as the other badges, without inner padding, so the fallback icon can be
    // centred.
    Box(
        modifier = modifier
            .size(52.dp)
            .clip(MiniTileShape)
            .background(MiniTileBg)
            .border(0.75f.dp, MiniTileBorderColor, MiniTileShape),
        contentAlignment = Alignment.Center
    ) {
        // The array holds interleaved x,y pairs, so at least 4 values means at least two points
        // and a drawable segment.
        if (normalizedCoords.size >= 4) {
            // The 7dp padding keeps the route, its glow and the end dots inside the rounded tile.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(7.dp)
                    .drawWithCache {
                        // Coordinates are fractions of this padded area; each is scaled by its
                        // width or height.
                        val w = size.width
                        val h = size.height
                        // The path and dot centres are built in the cache block and reused on
                        // later draws until the cache is rebuilt, for example on a size change.
                        val path = Path().apply {
                            moveTo(normalizedCoords[0] * w, normalizedCoords[1] * h)
                            var i = 2
                            // The loop stops at size - 1 so that i + 1 is always in range and
                            // every lineTo gets a full pair.
                            while (i < normalizedCoords.size - 1) {
                                lineTo(normalizedCoords[i] * w, normalizedCoords[i + 1] * h)
                                i += 2
                            }
                        }
                        val startX = normalizedCoords[0] * w
                        val startY = normalizedCoords[1] * h
                        // The end dot takes the last two values of the array.
                        val endX   = normalizedCoords[normalizedCoords.size - 2] * w
                        val endY   = normalizedCoords[normalizedCoords.size - 1] * h
                        // The dot radius is in pixels, matching the stroke widths.
                        val dotRadius = 2.6f
                        // Draw order puts the glow under the solid line and both dots on top:
                        // emerald at the start, coral at the end.
                        onDrawBehind {
                            drawPath(path, color = MiniRunGlowColor, style = MiniRunGlowStroke)
                            drawPath(path, color = AccentBlue, style = MiniRunLineStroke)
                            drawCircle(color = AccentEmerald, radius = dotRadius, center = Offset(startX, startY))
                            drawCircle(color = DangerCoral,   radius = dotRadius, center = Offset(endX, endY))
                        }
                    }
            )
        } else {
            // With fewer than two points, a generic running icon stands in for the route.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.DirectionsRun,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AccentBlue
            )
        }
    }
}

/**
 * Normalizes raw route points and forwards them to [MiniRunBadgePreview].
 */
@Composable
fun MiniRunBadge(
    routePoints: List<RoutePoint>,
    modifier: Modifier = Modifier
) {
    // Normalization runs again only when the route list changes, so recomposition alone doesn't
    // repeat it.
    val normalizedCoords = remember(routePoints) {
        RunMetricsEngine.normalizeRouteForThumbnail(routePoints)
    }
    // Any array with fewer than 4 values from normalization shows the running icon.
    MiniRunBadgePreview(normalizedCoords = normalizedCoords, modifier = modifier)
}

/**
 * Minimal swim badge for history/feed rows.
 */
@Composable
fun MiniSwimBadge(modifier: Modifier = Modifier) {
    // Same tile styling as the run badge, so swim and run rows line up.
    Box(
        modifier = modifier
            .size(52.dp)
            .clip(MiniTileShape)
            .background(MiniTileBg)
            .border(0.75f.dp, MiniTileBorderColor, MiniTileShape),
        contentAlignment = Alignment.Center
    ) {
        // Cyan pool icon, with no content description.
        Icon(
            imageVector = Icons.Default.Pool,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AccentCyan
        )
    }
}
