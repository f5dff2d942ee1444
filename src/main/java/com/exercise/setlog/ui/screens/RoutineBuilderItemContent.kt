/*
 * Renders the top card of a routine builder list: a toggle between workout and run kinds, a
 * routine-name field, and a quick-start chip area that appears only for an unsaved, still-empty
 * draft. The class reads and writes state holders passed in by the caller, so changes made here
 * update the same values the surrounding screen observes. Tapping a kind option writes kind,
 * typing writes name, and the quick-start chips get the holders themselves (name, kind, run
 * fields, slots) rather than copies of their values. Reading these holders during composition
 * subscribes the card to them, so it recomposes when any of them change.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextSecondary

                    /**
                     * Holds state handles rather than plain values, so each read of .value inside
                     * invoke returns the current value. existing is used only to decide whether
                     * quick start is shown: any non-null routine hides it, whatever the draft
                     * contains.
                     */
                    internal class RoutineBuilderItemContent(
                        private val existing: RoutineWithItems?,
                        private val kind: MutableState<RoutineKind>,
                        private val name: MutableState<String>,
                        private val slots: MutableState<List<DraftRoutineSlot>>,
                        private val runDistText: MutableState<String>,
                        private val allExercises: State<List<ExerciseEntity>>,
                        private val runDistanceUnit: MutableState<DistanceUnit>,
                        private val runDurText: MutableState<String>,
                        private val runPaceText: MutableState<String>,
                    ) {
                        /**
                         * As an invoke operator, an instance can be called like a composable
                         * function from a lazy list item; the opt-in is required because FlowRow
                         * below is marked experimental.
                         */
                        @OptIn(ExperimentalLayoutApi::class)
                        @Composable
                        operator fun invoke(itemScope: LazyItemScope) {
                            // The clip comes before the background so the fill follows the 16dp
                            // corners, and the border reuses the same shape. Padding comes last,
                            // so content sits 16dp inside the border rather than under it.
                            Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(16.dp))
                                                .background(SurfaceDark)
                                                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
                                                .padding(16.dp),
                                            verticalArrangement = Arrangement.spacedBy(12.dp),
                                        ) {
                                            // Workout / Run type toggle
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clip(RoundedCornerShape(12.dp))
                                                    .background(BgDark)
                                                    .border(1.dp, SurfaceOutline, RoundedCornerShape(12.dp))
                                                    .padding(3.dp),
                                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                                verticalAlignment = Alignment.Top,
                                            ) {
                                                // Iterating this fixed list always puts Workout on
                                                // the left and Run on the right. Selection comes
                                                // only from comparing each option with kind.value,
                                                // so one pill is highlighted when kind holds either
                                                // of these two values, and none if it holds anything
                                                // else.
                                                listOf(RoutineKind.WORKOUT to "Workout", RoutineKind.RUN to "Run").forEach { (option, label) ->
                                                    val selected = kind.value == option
                                                    // weight(1f) on both pills gives each half of the
                                                    // row's width after the 4dp gap. clickable sits
                                                    // after clip and before padding, so the touch area
                                                    // and ripple cover the whole rounded pill, padding
                                                    // included. An unselected pill gets a zero-width
                                                    // transparent border, so both states use the same
                                                    // modifier chain.
                                                    Row(
                                                        modifier = Modifier
                                                            .weight(1f)
                                                            .clip(RoundedCornerShape(9.dp))
                                                            .background(if (selected) AccentEmeraldDark else Color.Transparent)
                                                            .border(
                                                                if (selected) 1.dp else 0.dp,
                                                                if (selected) AccentEmerald.copy(alpha = 0.7f) else Color.Transparent,
                                                                RoundedCornerShape(9.dp),
                                                            )
                                                            .clickable { kind.value = option }
                                                            .padding(horizontal = 8.dp, vertical = 9.dp),
                                                        horizontalArrangement = Arrangement.Center,
                                                        verticalAlignment = Alignment.CenterVertically,
                                                    ) {
                                                        // The icon depends on the option, not on selection,
                                                        // so each pill keeps its own glyph and only the tint
                                                        // changes. The content description is null because
                                                        // the label next to it already names the option.
                                                        Icon(
                                                            imageVector = if (option == RoutineKind.RUN) Icons.AutoMirrored.Filled.DirectionsRun else Icons.Default.FitnessCenter,
                                                            contentDescription = null,
                                                            modifier = Modifier.size(16.dp),
                                                            tint = if (selected) AccentEmerald else TextSecondary,
                                                        )
                                                        // Fixed 6dp gap between icon and label; with
                                                        // Arrangement.Center on the pill, the icon and label
                                                        // are centered together as one group.
                                                        Spacer(Modifier.width(6.dp))
                                                        // Color and weight both follow selected. For
                                                        // example, with kind.value set to RUN, the Run label
                                                        // is bold in emerald and the Workout label is
                                                        // medium-weight in the secondary text color.
                                                        Text(
                                                            text = label,
                                                            color = if (selected) AccentEmerald else TextSecondary,
                                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                                            style = MaterialTheme.typography.labelLarge,
                                                        )
                                                    }
                                                }
                                            }

                                            // The field is controlled: each edit writes to name,
                                            // which is then read back as its value, so name alone
                                            // holds the text. The placeholder gets the current
                                            // kind as cycleKey, so switching kinds gives it a
                                            // different key.
                                            OutlinedTextField(
                                                value = name.value,
                                                onValueChange = { name.value = it },
                                                label = { Text("Routine name") }, // wanted-element-allow: literal
                                                placeholder = { AnimatedRoutineNamePlaceholder(cycleKey = kind.value) },
                                                singleLine = true,
                                                modifier = Modifier.fillMaxWidth(),
                                                shape = RoundedCornerShape(12.dp),
                                                colors = calmDarkTextFieldColors(),
                                            )

                                            // Quick start: only while creating a fresh routine that has nothing to edit yet.
                                            if (existing == null && slots.value.isEmpty() && runDistText.value.isBlank()) {
                                                // Drawn only inside the quick-start condition, so
                                                // the divider never shows without the section below
                                                // it. The condition ignores the name text. For a new
                                                // routine with no slots and runDistText of only
                                                // spaces, the section shows; once runDistText
                                                // becomes "5" or one slot is added, it is removed on
                                                // the next recomposition.
                                                HorizontalDivider(
                                                    color = SurfaceOutline.copy(alpha = 0.45f),
                                                    thickness = 0.5.dp,
                                                )
                                                // Stacks the heading above the chips with 8dp
                                                // between them.
                                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                                    // Plain heading text for the quick-start area,
                                                    // styled in the secondary color so it reads as a
                                                    // label and not as a control.
                                                    Text( // wanted-element-allow: literal
                                                        text = "Quick start",
                                                        style = MaterialTheme.typography.labelMedium,
                                                        color = TextSecondary,
                                                    )
                                                    // FlowRow wraps chips onto extra lines when they
                                                    // don't fit the card's width, with 8dp spacing both
                                                    // across and down.
                                                    FlowRow(
                                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                                    ) {
                                                        // The exercise list is passed as its current value,
                                                        // read here, so an update to allExercises recomposes
                                                        // this card with the new list. The other arguments
                                                        // are the mutable holders, so the chips can write
                                                        // into them. If slots becomes non-empty or
                                                        // runDistText becomes non-blank, the enclosing
                                                        // condition turns false and this whole section
                                                        // disappears.
                                                        QuickStartChips(
                                                            allExercises = allExercises.value,
                                                            nameState = name,
                                                            kindState = kind,
                                                            runDistanceUnit = runDistanceUnit,
                                                            runDistText = runDistText,
                                                            runDurText = runDurText,
                                                            runPaceText = runPaceText,
                                                            slots = slots,
                                                        )
                                                    }
                                                }
                                            }

                                        }
                    }
}
