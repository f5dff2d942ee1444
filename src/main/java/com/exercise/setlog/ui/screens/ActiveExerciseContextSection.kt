/*
 * Lays out the active exercise's header, context lines and set lists, top to bottom, from one
 * ActiveExerciseInput together with the logged sets and the timer snapshot. It holds no state of
 * its own: every tap is handed up through a callback. The equipment line and the anomaly's
 * Calibrate button share onChangeEquipment. Sets from last session and sets logged today are both
 * rendered by AutoPopulateEngine.formatSingleSet with the exercise's type, and ContextLine gives
 * the equipment, cue and note rows the same tappable look.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.TimerFormatter
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentAmberDark
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

/**
 * The active exercise above the dock: its name and options, the equipment in use at this gym, an
 * equipment anomaly to calibrate or dismiss, the pinned cues and session note, last session's
 * sets (a tap copies one into the dock) and the sets logged so far (a tap edits one).
 */
@Composable
internal fun ActiveExerciseContextSection(
    input: ActiveExerciseInput,
    timerSnapshot: RestTimerSnapshot,
    orderedSets: List<SetEntryEntity>,
    hasLocation: Boolean,
    onOpenOptions: () -> Unit,
    onOpenHistory: () -> Unit,
    onEditPinnedNote: () -> Unit,
    onEditSessionNote: () -> Unit,
    onChangeEquipment: () -> Unit,
    onDismissAnomaly: () -> Unit,
    onEditSet: (SetEntryEntity) -> Unit,
    onApplyPrevious: (SetEntryEntity) -> Unit,
) {
    // The type is read once, so the last-session chips and the logged rows are formatted with the
    // same type.
    val type = input.exercise.type
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The name's weight(1f) takes the width left over after the two icon buttons, which keeps
        // the buttons at the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                input.exercise.name, color = TextPrimary, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onOpenHistory) {
                Icon(Icons.Default.History, contentDescription = "History", tint = TextSecondary)
            }
            // The options button's content is ActiveWorkoutScreenLambda4.
            IconButton(onClick = onOpenOptions, content = ActiveWorkoutScreenLambda4)
        }
        // Equipment is kept per gym, so it shows only when the session has one.
        if (hasLocation) {
            // A blank machine name falls back to the equipment category's label.
            val machine = input.machineName.ifBlank { input.exercise.equipmentCategory.label }
            // A missing profile gives no settings, and so an empty string. Otherwise each setting
            // renders as its key, then its value, joined by " · ". For example, seat 4 and pin 7
            // become "seat 4 · pin 7".
            val settings = input.profile?.settings.orEmpty().joinToString(" · ") { "${it.key} ${it.value}" }
            // The multiplier is shown only when it is more than 0.01 away from 1.0. A multiplier
            // of 1.005 adds nothing, while 0.9 is 0.1 away, so " · ×" followed by the fmtNum form
            // of 0.9 is appended.
            val calibration = if (kotlin.math.abs(input.weightMultiplier - 1.0) > 0.01) {
                " · ×${AutoPopulateEngine.fmtNum(input.weightMultiplier)}"
            } else ""
            // The pieces join as machine, then calibration, then settings. A blank settings string
            // adds no trailing separator. Tapping anywhere on the line opens the equipment change.
            ContextLine(Icons.Default.Tune, machine + calibration + if (settings.isBlank()) "" else " · $settings", onChangeEquipment)
        }
        // A null anomaly draws no card at all.
        input.detectedAnomaly?.let { anomaly ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(AccentAmberDark, RoundedCornerShape(10.dp))
                    .padding(10.dp)
            ) {
                Text(anomaly.headline, color = AccentAmber, fontWeight = FontWeight.SemiBold)
                Text(anomaly.detail, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                Row {
                    // Calibrate goes to the same onChangeEquipment as the equipment line. Only
                    // Dismiss reaches onDismissAnomaly.
                    TextButton(onClick = onChangeEquipment) { Text("Calibrate") }
                    TextButton(onClick = onDismissAnomaly) { Text("Dismiss") }
                }
            }
        }
        // A blank cue or note shows a prompt instead. The line stays tappable, so tapping the
        // prompt opens the same editor.
        ContextLine(Icons.Default.PushPin, input.pinnedCues.ifBlank { "Pin a cue" }, onEditPinnedNote)
        ContextLine(Icons.AutoMirrored.Filled.Notes, input.sessionNote.ifBlank { "Add a note for today" }, onEditSessionNote)
        // A null suggestion and an empty list both hide the heading and the chips.
        val previous = input.suggestion?.lastSessionSets.orEmpty()
        if (previous.isNotEmpty()) {
            // The suggestion's own label is used when it has one; otherwise the heading reads
            // "Last time".
            Text(
                input.suggestion?.lastSessionLabel ?: "Last time",
                color = TextSecondary, style = MaterialTheme.typography.labelMedium
            )
            // The chips scroll sideways, so every chip of a long last session stays on one line
            // and can still be reached.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip passes its own set to onApplyPrevious.
                previous.forEach { set ->
                    AssistChip(onClick = { onApplyPrevious(set) }, label = { Text(AutoPopulateEngine.formatSingleSet(type, set)) })
                }
            }
        }
        // The rows follow the order of orderedSets and are numbered from 1, so index 0 reads "Set
        // 1".
        orderedSets.forEachIndexed { index, set ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(SurfaceDark, RoundedCornerShape(8.dp))
                    .clickable { onEditSet(set) }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // The 0.3 and 0.7 weights split the row's width 3 to 7 between the set number and
                // its values.
                Text("Set ${index + 1}", color = TextSecondary, modifier = Modifier.weight(0.3f))
                Text(AutoPopulateEngine.formatSingleSet(type, set), color = TextPrimary, modifier = Modifier.weight(0.7f))
            }
        }
        // The set being timed is the next one, not yet logged.
        if (timerSnapshot.phase == TimerPhase.IN_SET) {
            // For example, with three sets logged, the running set reads "Set 4 · " followed by
            // the elapsed clock.
            Text(
                "Set ${orderedSets.size + 1} · ${TimerFormatter.formatClock(timerSnapshot.elapsedSetSeconds)}",
                color = AccentBlue, modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
    }
}

/**
 * Draws one tappable row made of a small decorative icon and secondary text. It is used for the
 * equipment, cue and note lines.
 */
@Composable
private fun ContextLine(icon: ImageVector, text: String, onClick: () -> Unit) {
    // clickable comes before the 4dp padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp))
        Text(text, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
