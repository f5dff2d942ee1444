/*
 * Renders one run record found by id in the view model's run list, or a short notice once that id
 * no longer matches. The stored route and splits JSON are decoded only when those strings change,
 * and the route is turned into chart samples. Each section (map, pace and elevation charts,
 * splits, treadmill stats, Health Connect actions, notes) joins the lazy column only when its data
 * is present. Two pieces of local state open the rename and delete sheets, and confirming a delete
 * hands the record to the view model and then navigates back. Private helpers lay out the summary
 * tiles, the split rows, the treadmill rows and the bordered card they share.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.RunSplit
import com.exercise.setlog.data.model.displayTitle
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.ui.components.DarkRouteMap
import com.exercise.setlog.ui.components.SetLogConfirmSheet
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One run: distance, time, pace and elevation, the route on the map, pace and elevation charts
 * from the route, the splits, and for a treadmill run its machine stats. Delete asks first; the
 * view model then offers undo. The run can be renamed, and while Health Connect is connected it
 * can be exported there and take its heart rate from there.
 */
@Composable
fun RunDetailScreen(
    viewModel: SetLogViewModel,
    runId: String,
    onBack: () -> Unit
) {
    val runRecords by viewModel.runRecords.collectAsState()
    // Looked up again on every emission of runRecords, so once the run is deleted or replaced the
    // record becomes null and the screen drops to the notice below.
    val record = runRecords.firstOrNull { it.id == runId }
    // Its permissionsGranted flag decides whether the export and heart-rate actions appear at all.
    val healthConnectStatus by viewModel.healthConnectStatus.collectAsState()
    var confirmDelete by remember { mutableStateOf(false) }
    // Null means the rename sheet is closed; a non-null value is both the open flag and the text
    // field's current contents.
    var renameTo by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 6.dp, top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
            }
            // Falls back to "Run" while no record matches, so the header never shows an empty
            // title.
            Text(
                text = record?.displayTitle ?: "Run",
                style = MaterialTheme.typography.titleLarge,
                color = TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Rename and delete act on the record, so their buttons appear only when one is found.
            if (record != null) {
                // Seeds the sheet with the stored title rather than the display title shown in the
                // header.
                IconButton(onClick = { renameTo = record.title }) {
                    Icon(Icons.Filled.Edit, contentDescription = "Rename run", tint = TextSecondary)
                }
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete run", tint = TextSecondary)
                }
            }
        }

        if (record == null) {
            Text(
                "This run no longer exists.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                modifier = Modifier.padding(24.dp)
            )
            // Ends the column's content early, so nothing below is composed and the rename and
            // delete sheets cannot open for a missing record.
            return@Column
        }

        // Keyed on the JSON string itself, so decoding repeats only when the stored route changes,
        // not each time runRecords emits an equal record.
        val route = remember(record.routePointsJson) { RunMetricsEngine.decodeRoute(record.routePointsJson) }
        val splits = remember(record.splitsJson) { RunMetricsEngine.decodeSplits(record.splitsJson) }
        val samples = remember(route) { RunMetricsEngine.buildChartSamples(route) }
        // Pace and elevation are filtered apart because a sample may carry one value and not the
        // other; each chart receives only samples that have its value, which is why the !! below
        // cannot fail.
        val paceSamples = samples.filter { it.paceSecondsPerMile != null }
        val elevationSamples = samples.filter { it.elevationFeet != null }
        // Keyed on the route, so a chart's selected point resets when the route changes instead of
        // pointing at an index in the new samples.
        var selectedPace by remember(route) { mutableStateOf<Int?>(null) }
        var selectedElevation by remember(route) { mutableStateOf<Int?>(null) }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Always present, so a run with no route, splits or notes still shows its totals.
            item(key = "summary") { RunSummary(record) }

            // Tiles come from the network; without them the route is still drawn on the dark base.
            if (route.size >= 2) {
                // One point cannot form a line, so the map is added only for two or more points.
                item(key = "map") {
                    DarkRouteMap(
                        points = route,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                            .clip(RoundedCornerShape(14.dp)),
                        interactive = false
                    )
                }
            }

            // Two samples are the fewest that make a line; with fewer the pace card is left out
            // entirely.
            if (paceSamples.size >= 2) {
                item(key = "pace_chart") {
                    RunChartCard(
                        title = "Pace",
                        trailingLabel = "Avg ${RunMetricsEngine.formatPace(record.distanceMiles, record.movingDurationSeconds)}",
                        tooltipText = "Pace along the route by distance — lower is faster"
                    ) {
                        AdvancedLineChart(
                            values = paceSamples.map { it.paceSecondsPerMile!! },
                            xLabels = paceSamples.map { "%.2f mi".format(Locale.US, it.distanceMiles) },
                            modifier = Modifier.fillMaxWidth().height(140.dp),
                            lineColor = AccentBlue,
                            selectedIndex = selectedPace,
                            onSelectedIndexChange = { selectedPace = it },
                            valueLabelFormatter = { _, value -> RunMetricsEngine.formatPaceSeconds(value.roundToInt()) }
                        )
                    }
                }
            }

            if (elevationSamples.size >= 2) {
                item(key = "elevation_chart") {
                    RunChartCard(
                        title = "Elevation",
                        trailingLabel = "+${record.elevationGainFeet.roundToInt()} ft / -${record.elevationLossFeet.roundToInt()} ft",
                        tooltipText = "Altitude along the route by distance"
                    ) {
                        AdvancedLineChart(
                            values = elevationSamples.map { it.elevationFeet!! },
                            xLabels = elevationSamples.map { "%.2f mi".format(Locale.US, it.distanceMiles) },
                            modifier = Modifier.fillMaxWidth().height(120.dp),
                            lineColor = AccentAmber,
                            selectedIndex = selectedElevation,
                            onSelectedIndexChange = { selectedElevation = it },
                            valueLabelFormatter = { _, value -> "${value.roundToInt()} ft" }
                        )
                    }
                }
            }

            if (splits.isNotEmpty()) {
                // An empty decoded list leaves the card out instead of showing a titled card with
                // no rows.
                item(key = "splits") { RunSplitsCard(splits) }
            }

            if (!record.isOutdoor) {
                // Only indoor runs carry treadmill fields such as incline and peak speed, so
                // outdoor runs skip this card.
                item(key = "treadmill") { TreadmillStatsCard(record) }
            }

            // Offered only while Health Connect is connected; each result is posted as a notice.
            if (healthConnectStatus.permissionsGranted) {
                item(key = "health_connect") {
                    DetailCard(title = "Health Connect") {
                        OutlinedButton(
                            onClick = { viewModel.exportRunToHealthConnect(record, viewModel::showNotice) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, SurfaceOutline)
                        ) {
                            Text("Export Run", color = TextPrimary)
                        }
                        OutlinedButton(
                            onClick = { viewModel.enrichRunWithHealthConnectHr(record, viewModel::showNotice) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, SurfaceOutline)
                        ) {
                            Text("Fill Heart Rate", color = TextPrimary)
                        }
                    }
                }
            }

            // Blank notes, including ones made only of spaces, are not shown.
            if (record.notes.isNotBlank()) {
                item(key = "notes") {
                    Text(record.notes, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                }
            }

            // Trailing space so the last card is not pressed against the bottom edge when scrolled
            // to the end.
            item(key = "bottom_pad") { Spacer(modifier = Modifier.height(30.dp)) }
        }

        // The text field writes straight into renameTo, so each keystroke recomposes the sheet
        // with the new text; confirm stays disabled while the text is blank, and the title is
        // passed on untrimmed.
        renameTo?.let { title ->
            SetLogFormSheet(
                title = "Rename Run",
                confirmEnabled = title.isNotBlank(),
                onConfirm = {
                    viewModel.renameRunRecord(record, title)
                    renameTo = null
                },
                onDismiss = { renameTo = null }
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { renameTo = it },
                    label = { Text("Run name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        if (confirmDelete) {
            // The flag is cleared before the delete so the sheet does not reopen, and onBack
            // follows at once without waiting on the view model; the message tells the user that
            // undo is offered right after.
            SetLogConfirmSheet(
                title = "Delete run?",
                message = "\"${record.displayTitle}\" will be removed from your history. You can undo right after.",
                confirmLabel = "Delete",
                isDestructive = true,
                onDismiss = { confirmDelete = false },
                onConfirm = {
                    confirmDelete = false
                    viewModel.deleteRunRecord(record)
                    onBack()
                }
            )
        }
    }
}

/**
 * Pinned to the US locale, so day names, month names and the AM/PM marker read the same on any
 * device.
 */
private val runDateFmt = DateTimeFormatter.ofPattern("EEE, MMM d · h:mm a", Locale.US)

@Composable
private fun RunSummary(record: RunRecordEntity) {
    // startedAt is read as epoch milliseconds and shown in the device's current time zone.
    val started = Instant.ofEpochMilli(record.startedAt).atZone(ZoneId.systemDefault())
    // A treadmill has no altitude: its climb is the one its incline implies over the distance.
    val climbFeet = if (record.isOutdoor) record.elevationGainFeet
        else RunMetricsEngine.virtualTreadmillElevationFeet(record.distanceMiles, record.avgInclinePercent)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${started.format(runDateFmt)} · ${if (record.isOutdoor) "Outdoor" else "Treadmill"}",
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Distance always shows two decimals with a point, whatever the device locale.
            ProgressKpiTile("Distance", "%.2f mi".format(Locale.US, record.distanceMiles), "Total", Modifier.weight(1f))
            ProgressKpiTile("Time", RunMetricsEngine.formatDuration(record.movingDurationSeconds), "Moving", Modifier.weight(1f))
            // The pace tile pairs pace with speed, both taken from the same distance and moving
            // time.
            ProgressKpiTile(
                "Pace",
                RunMetricsEngine.formatPace(record.distanceMiles, record.movingDurationSeconds),
                RunMetricsEngine.formatSpeedMph(record.distanceMiles, record.movingDurationSeconds),
                Modifier.weight(1f)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // A climb of zero or less shows a dash instead of "+0 ft"; the subtitle gives the
            // descent for outdoor runs and names the incline as the source for treadmill runs.
            ProgressKpiTile(
                "Elevation",
                if (climbFeet > 0.0) "+${climbFeet.roundToInt()} ft" else "—",
                if (record.isOutdoor) "-${record.elevationLossFeet.roundToInt()} ft down" else "From incline",
                Modifier.weight(1f)
            )
            // Each heart-rate value is optional: a missing average shows a dash, and a missing
            // maximum turns the subtitle into "Average".
            ProgressKpiTile(
                "Heart Rate",
                record.avgHeartRateBpm?.let { "$it bpm" } ?: "—",
                record.maxHeartRateBpm?.let { "max $it" } ?: "Average",
                Modifier.weight(1f)
            )
            // Calories show a dash when the record has none.
            ProgressKpiTile("Calories", record.calories?.toString() ?: "—", "kcal", Modifier.weight(1f))
        }
    }
}

@Composable
private fun RunSplitsCard(splits: List<RunSplit>) {
    DetailCard(title = "Splits") {
        splits.forEach { split ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The label uses splitIndex exactly as stored, with no offset added here.
                Text("Mile ${split.splitIndex}", style = MaterialTheme.typography.bodyMedium, color = TextPrimary, modifier = Modifier.width(64.dp))
                Text(
                    RunMetricsEngine.formatPace(split.distanceMiles, split.durationSeconds),
                    style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // A short last split shows its own distance.
                if (split.distanceMiles < 0.95) {
                    // The 0.95 cut-off marks a split that falls well short of a mile; a 0.42-mile
                    // split shows "0.42 mi", while a 1.00-mile split adds no label.
                    Text("%.2f mi".format(Locale.US, split.distanceMiles), style = MaterialTheme.typography.labelSmall, color = TextSecondary, modifier = Modifier.padding(end = 8.dp))
                }
                // Only deltas of zero or more get a "+", since negative numbers carry their own
                // "-"; 12.4 reads "+12 ft", -12.6 reads "-13 ft", and -0.3 rounds to "0 ft" with
                // no sign.
                Text(
                    "${if (split.elevationDeltaFeet >= 0) "+" else ""}${split.elevationDeltaFeet.roundToInt()} ft",
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                    color = TextSecondary,
                    modifier = Modifier.width(56.dp)
                )
                // An empty string keeps the fixed-width slot, so rows without heart rate stay
                // aligned with those that have it.
                Text(split.avgHeartRateBpm?.let { "$it bpm" } ?: "", style = MaterialTheme.typography.labelSmall, color = TextSecondary, modifier = Modifier.width(56.dp))
            }
        }
    }
}

@Composable
private fun TreadmillStatsCard(record: RunRecordEntity) {
    DetailCard(title = "Treadmill Stats") {
        // listOfNotNull drops each row whose source value is null, while average speed is always
        // present, so the card shows between one and five rows in this fixed order.
        listOfNotNull(
            record.avgInclinePercent?.let { "Avg incline" to "${AutoPopulateEngine.fmtNum(it)}%" },
            record.peakSpeedMph?.let { "Peak speed" to "%.1f mph".format(Locale.US, it) },
            "Avg speed" to RunMetricsEngine.formatSpeedMph(record.distanceMiles, record.movingDurationSeconds),
            record.calories?.let { "Calories" to "$it kcal" },
            record.maxHeartRateBpm?.let { "Max heart rate" to "$it bpm" }
        ).forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                // Tabular figures give every digit the same width, so values line up down the
                // right-hand column.
                Text(value, style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"), color = TextPrimary)
            }
        }
    }
}

@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    // Modifier order matters here: clipping before the background rounds its corners, the border
    // reuses the same shape, and padding applied last keeps the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title sits in the same spaced column as the content, so it takes the same 8 dp gap
        // as the rows below it.
        Text(title, style = MaterialTheme.typography.labelMedium, color = TextPrimary, fontWeight = FontWeight.SemiBold)
        content()
    }
}
