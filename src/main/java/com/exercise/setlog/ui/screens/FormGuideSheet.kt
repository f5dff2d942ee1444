/*
 * Builds the per-exercise form guide screen and offers it either as a tall modal bottom sheet or
 * as bare content a host can embed. FormGuideSheet only wraps FormGuideContent in a
 * ModalBottomSheet and forwards every argument. FormGuideContent looks up the guide and
 * same-target alternatives from FormGuideCatalog, then lays out a fixed header, a scrolling list
 * of cards and a fixed action bar. It owns two pieces of state, the selected pitfall index and a
 * "prompt copied" flag, and both reset when exerciseName changes. The body map and the pitfalls
 * card share the same selection setter, so a pick in either one drives the compensation muscles
 * passed to the body map. QuickCueRow and PitfallRow are small row builders for the cards.
 */
package com.exercise.setlog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.domain.ExerciseFormGuide
import com.exercise.setlog.domain.FormGuideCatalog
import com.exercise.setlog.domain.FormPitfall
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.PromptWorkoutContext
import com.exercise.setlog.ui.components.AnatomicalBodyMap
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Hosts FormGuideContent in a rounded, dark modal sheet, and the same onDismiss closes it whether
 * the user swipes, taps outside or presses the header's close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormGuideSheet(
    exerciseName: String,
    availableExerciseNames: List<String>,
    workoutContext: PromptWorkoutContext,
    canSwapToExercise: Boolean,
    onDismiss: () -> Unit,
    onOpenAnotherGuide: (String) -> Unit,
    onSwapToExercise: ((String) -> Unit)? = null
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-open stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BgDark,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    ) {
        // fillMaxHeight(0.92f) limits the content to 92% of the height available to the sheet, so
        // an 800dp space gives 736dp and leaves a strip of the screen behind it visible.
        FormGuideContent(
            exerciseName = exerciseName,
            availableExerciseNames = availableExerciseNames,
            workoutContext = workoutContext,
            canSwapToExercise = canSwapToExercise,
            onDismiss = onDismiss,
            onOpenAnotherGuide = onOpenAnotherGuide,
            onSwapToExercise = onSwapToExercise,
            modifier = Modifier.fillMaxHeight(0.92f)
        )
    }
}

/**
 * Shared content body that can be used without a sheet. With showHeader = false the title and
 * close row are left out so the host can draw its own. The default modifier fills all available
 * space.
 */
@Composable
fun FormGuideContent(
    exerciseName: String,
    availableExerciseNames: List<String>,
    workoutContext: PromptWorkoutContext,
    canSwapToExercise: Boolean,
    onDismiss: () -> Unit,
    onOpenAnotherGuide: (String) -> Unit,
    onSwapToExercise: ((String) -> Unit)? = null,
    isCompact: Boolean = false,
    showHeader: Boolean = true,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    val context = LocalContext.current
    // Keyed on exerciseName, so the catalog lookup runs again only when a different exercise is
    // shown, not on every recomposition.
    val guide = remember(exerciseName) { FormGuideCatalog.getGuide(exerciseName) }
    // Keyed on both inputs, so the alternatives are recomputed when the exercise changes or when
    // the list of names to choose from changes.
    val alternatives =
        remember(exerciseName, availableExerciseNames) {
            FormGuideCatalog.findSameTargetAlternatives(exerciseName, availableExerciseNames)
        }
    // Null means no pitfall is selected. Keying on exerciseName clears the selection when
    // onOpenAnotherGuide leads to a new name being shown.
    var selectedPitfallIndex by remember(exerciseName) { mutableStateOf<Int?>(null) }
    var aiPromptCopied by remember(exerciseName) { mutableStateOf(false) }
    // The effect restarts every time the flag changes. On true it waits 2000 ms and then sets the
    // flag back to false, which restarts the effect with false, and that does nothing. A second
    // tap while the flag is still true does not change the key, so the first 2-second timer keeps
    // running and is not extended.
    LaunchedEffect(aiPromptCopied) {
        if (aiPromptCopied) {
            delay(2000)
            aiPromptCopied = false
        }
    }

    // getOrNull keeps a stale index from crashing. For example, index 3 on a guide with two
    // pitfalls gives null, so the list falls back to empty, as it does when nothing is selected.
    val compensationMuscles: List<MuscleGroup> =
        selectedPitfallIndex?.let { idx -> guide.pitfalls.getOrNull(idx)?.compensationMuscles } ?: emptyList()

    // Layout: header (fixed) → scrollable body → sticky CTA bar (fixed at bottom),
    // built with a Column + weight(1f).
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(BgDark)
            .navigationBarsPadding()
    ) {
        // ── Fixed header ──────────────────────────────────────────────────────
        if (showHeader) {
            // Header row. SpaceBetween together with the title's weight keeps the close button
            // pinned to the right edge.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the title all the width the icon button does not use, so a long
                // exercise name wraps instead of pushing the button off screen.
                Text(
                    guide.exerciseName,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }

        // ── Scrollable body ───────────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Body map
            item(key = "body_map") {
                // The lambda writes the shared selection state. PitfallsCard below gets the same
                // kind of setter, so both stay in sync.
                BodyMapSection(guide, compensationMuscles, selectedPitfallIndex) { selectedPitfallIndex = it }
            }

            // Quick glance
            item(key = "quick_glance") {
                QuickGlanceSection(guide)
            }

            // Pitfalls card
            if (guide.pitfalls.isNotEmpty()) {
                // Stable string keys let the LazyColumn keep each card's item state when the
                // optional cards above it appear or disappear for a different guide.
                item(key = "pitfalls_card") {
                    // onOpenAnotherGuide is passed down so a pitfall's related exercise can open
                    // that exercise's guide.
                    PitfallsCard(guide, selectedPitfallIndex, onOpenAnotherGuide) {
                        selectedPitfallIndex = it
                    }
                }
            }

            // Detailed breakdown
            if (guide.details.isNotEmpty()) {
                item(key = "details_card") {
                    DetailsCard(guide)
                }
            }

            // Alternatives
            if (alternatives.isNotEmpty()) {
                item(key = "alternatives_card") {
                    AlternativesCard(guide, alternatives, onOpenAnotherGuide)
                }
            }

            // Footer
            item {
                // The footer is the only item without a key, so it is identified by its position
                // in the list.
                FormGuideFooter()
            }
        }

        // ── Sticky CTA bar ────────────────────────────────────────────────────
        HorizontalDivider(color = SurfaceOutline.copy(alpha = 0.5f), thickness = 0.5.dp)
        // Because this column sits outside the LazyColumn, and the list's weight(1f) takes only
        // the height left over, the action bar stays visible at the bottom however long the list
        // is.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(BgDark)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Both conditions are required. The null check also smart-casts onSwapToExercise so it
            // can be called directly in onClick.
            if (canSwapToExercise && onSwapToExercise != null) {
                // The swap callback runs first with the guide's own exerciseName, then the sheet
                // is dismissed.
                Button(
                    onClick = {
                        onSwapToExercise(guide.exerciseName)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = AccentEmerald,
                            contentColor = BgDark
                        )
                ) {
                    Icon(Icons.Default.SwapHoriz, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Use ${guide.exerciseName} in Workout", fontWeight = FontWeight.Bold)
                }
            }

            // Both buttons use weight(1f), so they split the row width equally. In the second
            // button, startActivity is wrapped in runCatching, so a failure to launch the viewer,
            // such as no app able to handle the URL, is ignored without any message to the user.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Copy AI Prompt — builds a prompt for this guide and the workout context,
                // then copies it to the clipboard.
                OutlinedButton(
                    onClick = {
                        val prompt = FormGuideCatalog.buildAiPrompt(guide, workoutContext)
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("SetLog AI Prompt", prompt))
                        aiPromptCopied = true
                    },
                    modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, if (aiPromptCopied) AccentEmerald.copy(alpha = 0.7f) else SurfaceOutline)
                ) {
                    // The icon, tint, border and label all read aiPromptCopied, so for about two
                    // seconds after a copy the button shows a check mark and "Copied" in emerald,
                    // then goes back to its normal look.
                    Icon(
                        if (aiPromptCopied) Icons.Default.Check else Icons.Default.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = if (aiPromptCopied) AccentEmerald else TextSecondary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (aiPromptCopied) "Copied" else "Copy AI Prompt",
                        color = if (aiPromptCopied) AccentEmerald else TextPrimary,
                        fontSize = 13.sp
                    )
                }

                // Open the external form guide page
                OutlinedButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(guide.muscleWikiUrl()))
                        runCatching { context.startActivity(intent) }
                    },
                    modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, SurfaceOutline)
                ) { Text("Open Form Guide") }
            }
        }
    }
}

/**
 * The body map for the guide. All pitfall muscles are painted only while some pitfall is focused;
 * tapping a muscle focuses the first pitfall that strains it (or clears the focus when that
 * pitfall is already focused), the same selection the pitfalls card drives.
 */
@Composable
private fun BodyMapSection(
    guide: ExerciseFormGuide,
    focusedPitfallMuscles: List<MuscleGroup>,
    focusedPitfallIndex: Int?,
    onFocusPitfall: (Int?) -> Unit
) {
    // All pitfall muscles are passed only while some pitfall is focused. The focused pitfall's
    // own muscles arrive separately and are not worked out here from the index.
    AnatomicalBodyMap(
        primaryMuscles = guide.primaryMuscles,
        secondaryMuscles = guide.secondaryMuscles,
        pitfallMuscles = if (focusedPitfallIndex != null) guide.allPitfallMuscles else emptyList(),
        focusedPitfallMuscles = focusedPitfallMuscles,
        onMuscleTap = { muscle ->
            val index = guide.pitfalls.indexOfFirst { muscle in it.compensationMuscles }
            if (index >= 0) onFocusPitfall(if (index == focusedPitfallIndex) null else index)
        },
    )
}

@Composable
private fun QuickGlanceSection(guide: ExerciseFormGuide) {
    // Clip and border share one 16.dp shape so the fill and the outline corners line up.
    // Padding comes last, so the content sits 14.dp inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Quick Cues",
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Rows appear in a fixed order: Setup, Move, Target. Each reads its own field of the
        // guide.
        QuickCueRow(label = "Setup", value = guide.quickSetup)
        QuickCueRow(label = "Move", value = guide.quickMove)
        QuickCueRow(label = "Target", value = guide.targetFocus)
    }
}

@Composable
private fun PitfallsCard(
    guide: ExerciseFormGuide,
    focusedPitfallIndex: Int?,
    onOpenAnotherGuide: (String) -> Unit,
    onFocusPitfall: (Int?) -> Unit
) {
    // This Column has no padding so the dividers can set their own inset. The header text pads
    // itself for the same reason.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp)),
    ) {
        Text(
            text = "Common Pitfalls",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // A divider goes before every row, including the first one, which separates it from
        // the header. No divider follows the last row. With no pitfalls, only the header is
        // shown.
        guide.pitfalls.forEachIndexed { index, pitfall ->
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.5.dp,
                color = SurfaceOutline.copy(alpha = 0.45f),
            )
            // A single nullable index drives expansion, so at most one row is open at a time.
            // Opening a row closes the previous one, and anything else reading this state sees
            // the change.
            val isExpanded = focusedPitfallIndex == index
            PitfallRow(
                pitfall = pitfall,
                isDangerous = isExpanded,
                onClick = {
                    // Focus this pitfall, or clear the focus if it is already focused.
                    onFocusPitfall(if (isExpanded) null else index)
                },
                onRelatedClick = onOpenAnotherGuide,
            )
        }
    }
}

/**
 * The guide's detailed breakdown, one numbered point per line.
 */
@Composable
private fun DetailsCard(guide: ExerciseFormGuide) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Details",
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        guide.details.forEachIndexed { index, detail ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${index + 1}.", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
                Text(detail, color = TextPrimary.copy(alpha = 0.94f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Same-target alternatives among the user's exercises; tapping one opens its guide.
 */
@Composable
private fun AlternativesCard(guide: ExerciseFormGuide, alternatives: List<String>, onOpenAnotherGuide: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp)),
    ) {
        Text(
            text = "Alternatives",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Same target as ${guide.exerciseName}",
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        alternatives.forEach { name ->
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.5.dp,
                color = SurfaceOutline.copy(alpha = 0.45f),
            )
            Text(
                "$name →",
                color = TextPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().clickable { onOpenAnotherGuide(name) }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            )
        }
    }
}

/**
 * Bottom breathing room, so the last card does not sit against the action bar.
 */
@Composable
private fun FormGuideFooter() {
    Spacer(Modifier.height(8.dp))
}

/**
 * Stacked label and value pair: a muted label above slightly transparent body text.
 */
@Composable
private fun QuickCueRow(label: String, value: String) {
    // 2dp spacing keeps the label visually tied to its value.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = TextSecondary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
        Text(value, color = TextPrimary.copy(alpha = 0.94f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The whole row is clickable and calls onClick. isDangerous adds a faint coral background at 8%
 * alpha and colors the mistake title coral.
 */
@Composable
private fun PitfallRow(pitfall: FormPitfall, isDangerous: Boolean, onClick: () -> Unit, onRelatedClick: (String) -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(if (isDangerous) DangerCoral.copy(alpha = 0.08f) else Color.Transparent)
                .clickable { onClick() }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            pitfall.mistake,
            color = if (isDangerous) DangerCoral else TextPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(pitfall.explanation, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        // The "Fix: " prefix and the fix text are built as one annotated string, so they wrap as a
        // single paragraph while the prefix stays bold.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = TextPrimary, fontWeight = FontWeight.SemiBold)) { append("Fix: ") }
                withStyle(SpanStyle(color = TextPrimary.copy(alpha = 0.85f))) { append(pitfall.fix) }
            },
            style = MaterialTheme.typography.bodySmall
        )
        // The related link appears only when relatedExerciseName is non-null. The outer top
        // padding spaces it from the fix text. clip comes before clickable so the ripple is
        // bounded by the rounded shape, and the inner padding enlarges the tap area inside that
        // shape.
        pitfall.relatedExerciseName?.let { rel ->
            Text(
                "Related: $rel →",
                color = TextSecondary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium,
                modifier =
                    Modifier.padding(top = 2.dp).clip(RoundedCornerShape(6.dp))
                        .clickable { onRelatedClick(rel) }.padding(vertical = 2.dp)
            )
        }
    }
}
