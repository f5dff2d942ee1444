/*
 * Draws a live outdoor run from the view model's state flows: a route map, an optional
 * distance-goal card, five metrics and controls that depend on the run phase. OutdoorRunScreen
 * collects the tracker snapshot, goal routine, permission flag and warm-up GPS fix, and recomposes
 * whenever any of them emits. Control goes one way: button presses call view model methods to
 * start, pause, resume, finish or discard. The phase change then comes back through the snapshot
 * and decides which controls are drawn. The private composables below only lay out the values
 * passed to them, and the one local flag, showDiscardConfirm, opens the confirmation sheet.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.ui.components.DarkRouteMap
import com.exercise.setlog.ui.components.SetLogConfirmSheet
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.util.Locale
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OutdoorRunScreen(
    viewModel: SetLogViewModel,
    onBack: () -> Unit,
    onRunSaved: (String) -> Unit,
    onSwitchToTreadmill: (() -> Unit)? = null,
    onRequestLocationPermission: () -> Unit
) {
    // The snapshot is the source of phase, route points, distance, moving time, paces and
    // elevation, so every metric drawn in one frame reads the same tracker state.
    val snapshot by viewModel.runTrackerSnapshot.collectAsState()
    val activeTarget by viewModel.activeOutdoorRunGoal.collectAsState()
    val hasLocation by viewModel.hasFineLocationPermission.collectAsState()
    val warmGpsLocation by viewModel.warmGpsLocation.collectAsState()
    val warmGpsAccuracy by viewModel.warmGpsAccuracyMeters.collectAsState()
    // Set only by the Discard button when the run is not an accidental start, and cleared only by
    // the sheet's dismiss or confirm callbacks.
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Keyed on hasLocation, so the effect runs on entry and again whenever permission changes. A
    // grant made while on this screen starts warm-up if the run is still idle. The phase is read
    // when the effect runs and is not a key, so a phase change alone does not re-run it.
    LaunchedEffect(hasLocation) {
        if (!hasLocation) {
            onRequestLocationPermission()
        } else if (snapshot.phase == RunTrackingPhase.IDLE) {
            // Warm-up is requested only while idle. Entering with a run already running or paused,
            // with permission held, asks for nothing here.
            viewModel.warmUpPreciseGps(true)
        }
    }
    // Pairs with the warm-up above. Leaving the screen always releases the keep-alive warm-up,
    // whether or not warm-up happened.
    DisposableEffect(Unit) {
        onDispose { viewModel.releaseGpsWarmupKeepAlive() }
    }

    // The marker uses the newest recorded route point and falls back to the warm-up fix before any
    // point exists. Both can be null, for example when idle with no fix yet.
    val displayLocation = snapshot.points.lastOrNull() ?: warmGpsLocation
    // Accuracy uses the same fallback. A null here reaches OutdoorRunTitle, which then shows the
    // searching message.
    val displayAccuracy = snapshot.gpsAccuracyMeters ?: warmGpsAccuracy

    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = {
                    OutdoorRunTitle(displayAccuracy, activeTarget, hasLocation)
                },
                navigationIcon = { OutdoorRunNavIcon(onBack) },
                actions = { OutdoorRunActions(onSwitchToTreadmill, snapshot) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDark)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the map all the height the stats card does not use, so the card
            // keeps its natural height and the map shrinks when the goal card appears.
            DarkRouteMap(
                points = snapshot.points,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                point = displayLocation
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(SurfaceDark)
                    .border(1.dp, SurfaceOutline, RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The goal card appears only when the routine has a target distance above zero. A
                // null routine, a null target, or a zero or negative target skips the card, which
                // also keeps the division below from dividing by zero.
                activeTarget?.targetDistanceMiles?.let { target ->
                    if (target > 0) {
                        // For example, 1.3 mi of a 2.0 mi target gives 0.65. A distance of 2.4 mi
                        // gives 1.2, which is clamped to 1, so the fill never overflows its track
                        // and the label turns emerald.
                        val progress = (snapshot.distanceMiles / target).toFloat().coerceIn(0f, 1f)
                        // The projection waits for at least 0.05 mi and more than 5 moving
                        // seconds, so the first few noisy samples do not produce an extreme pace.
                        // The distance floor also keeps the division below away from zero.
                        val projected = if (
                            snapshot.distanceMiles >= 0.05 &&
                            snapshot.movingDurationSeconds > 5
                        ) {
                            // This is the average seconds per mile so far. For example, 600 s over
                            // 1.2 mi is 500 s/mi, and a 3.1 mi target then projects to 1550 s,
                            // which formatDuration renders.
                            val pace = snapshot.movingDurationSeconds.toDouble() / snapshot.distanceMiles
                            val projectedSeconds = (pace * target).roundToInt()
                            "proj ${RunMetricsEngine.formatDuration(projectedSeconds)}"
                        } else {
                            null
                        }
                        // The pace hint does not depend on the projection. It appears whenever the
                        // routine sets a target pace, even before the projection thresholds are
                        // met.
                        val paceHint = activeTarget?.targetPaceSecondsPerMile?.let {
                            "goal ${RunMetricsEngine.formatPaceSeconds(it)}"
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Target: ${String.format(Locale.US, "%.2f / %.2f mi", snapshot.distanceMiles, target)}",
                                    color = if (progress >= 1f) AccentEmerald else TextPrimary,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Joins whichever hints exist with a middle dot. With neither, the
                                // string is empty and the Text is skipped, and SpaceBetween places
                                // this label at the row's end when it does appear.
                                val leftLabel = listOfNotNull(projected, paceHint).joinToString(" · ")
                                if (leftLabel.isNotBlank()) {
                                    Text(
                                        text = leftLabel,
                                        color = AccentBlue,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                            // The outer box is the 8 dp grey track, and the inner box fills a
                            // fraction of its width.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(SurfaceElevated)
                            ) {
                                // fillMaxWidth(progress) takes that fraction of the track's width,
                                // so 0 draws no fill and 1 fills the whole track.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(progress)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(AccentEmerald)
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Locale.US keeps the decimal separator a dot whatever the device locale,
                    // matching the goal card's formatting.
                    RunMetricBlock(
                        label = "DISTANCE",
                        value = String.format(Locale.US, "%.2f", snapshot.distanceMiles),
                        unit = "mi",
                        color = AccentEmerald,
                        modifier = Modifier.weight(1f)
                    )
                    // The unit reads "paused" only in the PAUSED phase. IDLE and RUNNING both show
                    // "moving".
                    RunMetricBlock(
                        label = "TIME",
                        value = RunMetricsEngine.formatDuration(snapshot.movingDurationSeconds),
                        unit = if (snapshot.phase == RunTrackingPhase.PAUSED) "paused" else "moving",
                        color = TextPrimary,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The average pace is derived by RunMetricsEngine from distance and moving
                    // time. Its " /mi" suffix is stripped because the block draws the unit
                    // separately.
                    RunMetricBlock(
                        label = "AVG PACE",
                        value = RunMetricsEngine.formatPace(
                            distanceMiles = snapshot.distanceMiles,
                            durationSeconds = snapshot.movingDurationSeconds
                        ).removeSuffix(" /mi"),
                        unit = "/mi",
                        color = AccentBlue,
                        modifier = Modifier.weight(1f)
                    )
                    // The tracker supplies current pace as nullable. Until it is present, the
                    // block shows an em dash instead of a number.
                    RunMetricBlock(
                        label = "CURRENT PACE",
                        value = snapshot.currentPaceSecondsPerMile?.let {
                            RunMetricsEngine.formatPaceSeconds(it).removeSuffix(" /mi")
                        } ?: "—",
                        unit = "/mi",
                        color = TextPrimary,
                        modifier = Modifier.weight(1f)
                    )
                    // Elevation gain is rounded to whole feet and always shown with a literal plus
                    // sign, so 0 appears as "+0".
                    RunMetricBlock(
                        label = "ELEV GAIN",
                        value = "+${snapshot.elevationGainFeet.roundToInt()}",
                        unit = "ft",
                        color = AccentAmber,
                        modifier = Modifier.weight(1f)
                    )
                }

                // Each phase gets its own controls. Save and Discard exist only in the PAUSED
                // branch, so a running run has to be paused before it can be finished.
                when (snapshot.phase) {
                    RunTrackingPhase.IDLE -> {
                        Button(
                            onClick = {
                                if (!hasLocation) {
                                    // Without permission, the run is started first and the
                                    // permission request follows. Both branches call
                                    // startOutdoorRun.
                                    viewModel.startOutdoorRun()
                                    onRequestLocationPermission()
                                } else {
                                    viewModel.startOutdoorRun()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald)
                        ) {
                            // StartRunLabel changes its text to match the permission-dependent
                            // click behaviour above.
                            StartRunLabel(hasLocation = hasLocation)
                        }
                    }
                    RunTrackingPhase.RUNNING -> {
                        // RUNNING offers only Pause. An amber outline and tint set it apart from
                        // the filled emerald Start and Resume buttons.
                        OutlinedButton(
                            onClick = { viewModel.pauseOutdoorRun() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = AccentAmber.copy(alpha = 0.14f),
                                contentColor = AccentAmber
                            ),
                            border = BorderStroke(1.5.dp, AccentAmber.copy(alpha = 0.85f))
                        ) {
                            Icon(Icons.Default.Pause, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Pause Run", fontWeight = FontWeight.Bold)
                        }
                    }
                    RunTrackingPhase.PAUSED -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Resume and Save each take weight(1f) in a Row with 10 dp
                                // spacing, so they split the width equally.
                                Button(
                                    onClick = { viewModel.resumeOutdoorRun() },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(54.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald, contentColor = BgDark)
                                ) {
                                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                                    Spacer(Modifier.width(6.dp))
                                    Text("Resume", fontWeight = FontWeight.Bold)
                                }
                                // onRunSaved goes to the view model as the completion callback.
                                // The String it receives is whatever finishAndSaveOutdoorRun
                                // passes, and navigation after saving is left to the caller.
                                Button(
                                    onClick = { viewModel.finishAndSaveOutdoorRun(onSaved = onRunSaved) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(54.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue, contentColor = BgDark)
                                ) {
                                    Icon(Icons.Default.Flag, contentDescription = null)
                                    Spacer(Modifier.width(6.dp))
                                    Text("Save", fontWeight = FontWeight.Bold)
                                }
                            }
                            // A run with under 10 moving seconds and under 0.02 mi counts as
                            // accidental and is discarded without asking, then the screen goes
                            // back. For example, 8 s and 0.01 mi discards at once, while 8 s and
                            // 0.03 mi opens the sheet, because both limits must hold.
                            TextButton(
                                onClick = {
                                    val isAccidentalStart = snapshot.movingDurationSeconds < 10 && snapshot.distanceMiles < 0.02
                                    if (isAccidentalStart) {
                                        viewModel.discardOutdoorRun()
                                        onBack()
                                    } else {
                                        showDiscardConfirm = true
                                    }
                                },
                                modifier = Modifier.align(Alignment.CenterHorizontally)
                            ) {
                                Text("Discard Run", color = DangerCoral, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }

    // Because the sheet also requires the PAUSED phase, it disappears if the run leaves that
    // phase. showDiscardConfirm itself changes only through the sheet's callbacks.
    if (showDiscardConfirm && snapshot.phase == RunTrackingPhase.PAUSED) {
        // The message reads distance and time from the current snapshot, so its figures follow the
        // snapshot while the sheet is open. On confirm, the flag is cleared before the run is
        // discarded and the screen goes back.
        SetLogConfirmSheet(
            title = "Discard outdoor run?",
            message = "This will permanently delete ${String.format(Locale.US, "%.2f mi", snapshot.distanceMiles)} (${RunMetricsEngine.formatDuration(snapshot.movingDurationSeconds)}) without saving.",
            confirmLabel = "Discard Run",
            isDestructive = true,
            onDismiss = { showDiscardConfirm = false },
            onConfirm = {
                showDiscardConfirm = false
                viewModel.discardOutdoorRun()
                onBack()
            }
        )
    }
}

/**
 * Draws one metric as a small grey label above a large coloured value, with its unit text beside
 * the value. The caller's modifier carries weight(1f), so blocks in a row share its width equally.
 */
@Composable
private fun RunMetricBlock(
    label: String,
    value: String,
    unit: String,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            color = TextSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp
        )
        // Bottom alignment plus 3 dp of bottom padding on the unit lines the small unit text up
        // near the baseline of the 24 sp value.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = value,
                color = color,
                style = MaterialTheme.typography.headlineMedium,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = unit,
                color = TextSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(bottom = 3.dp)
            )
        }
    }
}

/** Run name (the goal routine's, else "Outdoor Run") over the GPS state. */
@Composable
private fun OutdoorRunTitle(accuracyMeters: Float?, activeTarget: RoutineEntity?, hasLocation: Boolean) {
    Column {
        Text(
            text = activeTarget?.name?.takeIf { it.isNotBlank() } ?: "Outdoor Run",
            color = TextPrimary,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = when {
                // The permission check comes first, so without permission the title never shows a
                // warm-up accuracy. Otherwise null means no fix yet, and a value such as 4.6
                // rounds to "±5 m".
                !hasLocation -> "Location permission needed"
                accuracyMeters == null -> "Searching for GPS…"
                else -> "GPS ±${accuracyMeters.roundToInt()} m"
            },
            color = TextSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Shows a back arrow that calls onBack directly, without checking the run phase.
 */
@Composable
private fun OutdoorRunNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
    }
}

/** The treadmill switch, offered only before a run is started. */
@Composable
private fun OutdoorRunActions(onSwitchToTreadmill: (() -> Unit)?, snapshot: RunTrackerSnapshot) {
    // A null callback hides the switch in every phase. With a callback, the switch shows only
    // while IDLE.
    if (onSwitchToTreadmill != null && snapshot.phase == RunTrackingPhase.IDLE) {
        TextButton(onClick = onSwitchToTreadmill) {
            Text("Treadmill", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Content of the Start button; without location permission it says the press will ask for it. */
@Composable
private fun StartRunLabel(hasLocation: Boolean) {
    // These three elements are emitted into the calling Button's content Row, which lays them out
    // side by side.
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(if (hasLocation) "Start Run" else "Allow Location & Start", fontWeight = FontWeight.Bold)
}
