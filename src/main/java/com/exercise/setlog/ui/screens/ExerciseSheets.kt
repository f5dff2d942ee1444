/*
 * Compose screens for finding exercises and editing what is logged against them. The fuzzy
 * exercise picker can be hosted full-screen in a dialog. It keeps its query, muscle-group filter
 * and body-map visibility in local state, passes them to FuzzyExerciseMatcher, and splits the
 * results into usage-ranked sections whose rows ExerciseSearchRow draws. The history sheet and
 * list show past sessions of one exercise. The machine-setting, calibration, note and edit-set
 * form sheets each seed local state from their parameters, edit it through chips and text fields,
 * and convert or trim the values only on confirm before calling onSave. The reader, writer and
 * submit helpers at the end do the same kind of read, clamp and unit-conversion steps on
 * MutableState holders that the caller passes in.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.EquipmentAnomaly
import com.exercise.setlog.domain.EquipmentAnomalyKind
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.domain.FormGuideCatalog
import com.exercise.setlog.domain.FuzzyExerciseMatcher
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.domain.WeightUnit
import com.exercise.setlog.ui.components.AnatomicalBodyMap
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

// ── Full-height fuzzy exercise search dialog ───────────────────────────────────
// Hosts the search content in a full-screen dialog over the dark background.
@Composable
fun FuzzyExerciseSearchSheet(
    exercises: List<ExerciseEntity>,
    usageStats: Map<String, ExerciseUsageStat>,
    onDismiss: () -> Unit,
    onSelectExisting: (ExerciseEntity) -> Unit,
    onCreateNew: (String, ExerciseType) -> Unit,
    onOpenGuide: ((ExerciseEntity) -> Unit)? = null,
    initialMuscleFilter: MuscleGroup? = null,
    currentGymName: String? = null,
    doneTodayExerciseIds: Set<String> = emptySet()
) {
    // The dialog's dismiss request and the search bar's back or close button both call onDismiss,
    // so either one closes the search the same way.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,  // full width
            decorFitsSystemWindows = false    // insets are handled by the content padding
        )
    ) {
        // Box fills the full dialog
        val noFiltersActive = initialMuscleFilter == null && !usageStats.values.any { it.totalCount > 0 }
        // Order matters here. The background comes before the inset paddings, so the dark colour
        // fills behind the status bar, navigation bar and keyboard while the content sits inside
        // them. imePadding keeps the results list above the on-screen keyboard while typing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BgDark)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Only starting values are passed through. The content keeps its own query, filter and
            // body-map state, so changing initialMuscleFilter while the dialog is open does not
            // reset what the user has picked.
            FuzzyExerciseSearchContent(
                allExercises = exercises,
                usageStats = usageStats,
                onSelectExercise = onSelectExisting,
                onCreateNew = onCreateNew,
                onBack = onDismiss,
                onOpenGuide = onOpenGuide,
                initialMuscleFilter = initialMuscleFilter,
                sessionCtx = currentGymName,
                activeSessionExercises = doneTodayExerciseIds,
                // Recent-first only when there is no muscle filter and no usage history
                initialSortMostRecentFirst = noFiltersActive
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Fuzzy exercise picker — custom search experience
// ─────────────────────────────────────────────────────────────────────────────

/**
 * A fuzzy exercise picker: one search box, fuzzy matching over names + muscle groups,
 * usage-based ranking (from [usageStats]), an inline "Create" card for a name that matches no
 * existing exercise, and an anatomical body-map muscle-group filter.
 *
 * Picking an existing exercise calls [onSelectExercise]; [onCreateNew] receives the typed name
 * and the chosen type. When [onBack] is given, a back arrow (or, with [showCloseButton], a close
 * icon) replaces the search icon.
 */
@Composable
fun FuzzyExerciseSearchContent(
    allExercises: List<ExerciseEntity>,
    usageStats: Map<String, ExerciseUsageStat>,
    onSelectExercise: (ExerciseEntity) -> Unit,
    onCreateNew: (name: String, type: ExerciseType) -> Unit,
    onBack: (() -> Unit)? = null,
    /** Long-pressing a row opens that exercise's form guide (when provided). */
    onOpenGuide: ((ExerciseEntity) -> Unit)? = null,
    initialQuery: String = "",
    initialMuscleFilter: MuscleGroup? = null,
    initialBodyMapShown: Boolean = false,
    /** The workout's location. Blank values and the placeholders "Unknown", "Unassigned" and
     *  "Other" are ignored; otherwise a section of exercises used at this location (computed
     *  from [usageStats]) is shown first. */
    sessionCtx: String? = null,
    /** Ids of exercises already done in the active session; their rows show "Today". */
    activeSessionExercises: Set<String> = emptySet(),
    /** While browsing with no usage history, list the most recently used (else created) first. */
    initialSortMostRecentFirst: Boolean = false,
    /** The full-screen explore search: rows show a chevron, since a tap opens the exercise. */
    isFullScreen: Boolean = false,
    showCloseButton: Boolean = true,
    autoFocus: Boolean = true,
) {
    // These remember blocks take no keys, so the initial* parameters seed the state only on first
    // composition; later changes to initialQuery, initialMuscleFilter or initialBodyMapShown are
    // ignored.
    var query by remember { mutableStateOf(initialQuery) }
    var selectedGroup by remember { mutableStateOf(initialMuscleFilter) }
    var bodyMapShown by remember { mutableStateOf(initialBodyMapShown) }
    // Starts as WEIGHTED and changes only through the create card's type chips, so it carries
    // over when the query changes.
    val newExerciseType = remember { mutableStateOf(ExerciseType.WEIGHTED) }
    // Whether the create card shows its type chips; the card sets it on its first tap.
    val showCreateTypes = remember { mutableStateOf(false) }
    // Usage-ranked sections appear only once there's any usage history at all, so a fresh
    // profile keeps a single flat list (no empty headings).
    val anyLocationUsage = remember(usageStats) {
        // Only a positive totalCount counts. A map whose entries all have a count of 0 yields
        // false, just like an empty map, and the value is recomputed whenever a new usageStats map
        // arrives.
        usageStats.values.any { it.totalCount > 0 }
    }

    // Attached to the BasicTextField in the search bar; the auto-focus effect below requests focus
    // through it.
    val focusRequester = remember { FocusRequester() }

    // Shared by the LazyColumn and the scroll-to-top effect, so the effect can move the list that
    // is on screen.
    val listState = rememberLazyListState()

    // The current query and group are read once here, and the remember keys and branch tests below
    // use these copies.
    val search = query
    val group = selectedGroup
    // A larger result cap while browsing without a query or group filter.
    val results = remember(search, allExercises, usageStats, group) {
        // The matcher receives the raw, untrimmed query. The result cap is 120 when browsing with
        // neither a query nor a group, and 40 otherwise. A query of only spaces counts as blank,
        // so it browses with the larger cap.
        FuzzyExerciseMatcher.search(search, allExercises, usageStats, group, if (search.isBlank() && group == null) 120 else 40)
    }
    // The same condition as the cap choice above. When there is also usage history, it selects the
    // sectioned layout; otherwise the flat list is used.
    val browsing = search.isBlank() && group == null
    val trimmedSearch = search.trim()
    // The comparison ignores case and uses the trimmed query, and it only checks the capped
    // results. Typing "bench press " finds an exercise named "Bench Press" among them and so hides
    // the create card.
    val exactMatch = results.any { it.exercise.name.equals(trimmedSearch, true) }

    // The location name, or null when it's blank or a placeholder.
    val locationName = remember(sessionCtx) {
        // Trimming comes before the placeholder test, so "  unassigned " also becomes null. A real
        // name such as "North Gym" is kept trimmed and is used in the section title.
        sessionCtx
            ?.trim()
            ?.takeIf { trimmed ->
                trimmed.isNotBlank() &&
                    !trimmed.equals("Unknown", ignoreCase = true) &&
                    !trimmed.equals("Unassigned", ignoreCase = true) &&
                    !trimmed.equals("Other", ignoreCase = true)
            }
    }

    // Location-scoped partition (only when a real location is given): exercises used at this
    // location, ranked by use-at-this-location frequency, then by most recent use there.
    val usedHere = remember(results, usageStats, locationName) {
        // An exercise joins this section only when its stat has a positive locationCount; a
        // missing stat counts as 0. Example: A and B both have locationCount 3 and B's
        // lastUsedAtLocation is later, so B comes first; C with locationCount 5 leads both. With
        // no location name the section is empty, and every used exercise falls to the next
        // section.
        if (locationName == null) emptyList() else results.filter { (usageStats[it.exercise.id]?.locationCount ?: 0) > 0 }
            .sortedWith(
                compareByDescending<ExerciseSearchResult> { usageStats[it.exercise.id]?.locationCount ?: 0 }
                    .thenByDescending { usageStats[it.exercise.id]?.lastUsedAtLocation ?: 0L }
            )
    }
    // Recomputed when usedHere changes, because its ids are removed from this section.
    val moreUsed = remember(results, usageStats, usedHere) {
        val hereIds = usedHere.map { it.exercise.id }.toSet()
        // Same ranking pattern as above, but by overall totalCount and then lastUsedAt. Exercises
        // already in usedHere are skipped, so an exercise used both here and elsewhere appears
        // only in the first section.
        results.filter { it.exercise.id !in hereIds && (usageStats[it.exercise.id]?.totalCount ?: 0) > 0 }
            .sortedWith(
                compareByDescending<ExerciseSearchResult> { usageStats[it.exercise.id]?.totalCount ?: 0 }
                    .thenByDescending { usageStats[it.exercise.id]?.lastUsedAt ?: 0L }
            )
    }
    // Ids already placed in the first two sections. Excluding them from the catalog means no
    // exercise id lands in two sections, and LazyColumn requires item keys to be unique.
    val moreUsedIds = remember(usedHere, moreUsed) {
        (usedHere.map { it.exercise.id } + moreUsed.map { it.exercise.id }).toSet()
    }
    // Sorting by the lowercased name keeps case from splitting the order: "cable fly" sorts before
    // "Chest Press", whereas a plain string sort would put the capitalised name first.
    val allOthers = remember(results, moreUsedIds) {
        results.filter { it.exercise.id !in moreUsedIds }
            .sortedBy { it.exercise.name.lowercase() }
    }

    // Focus is requested once, after the first composition. With autoFocus false the keyboard does
    // not open by itself.
    if (autoFocus) {
        LaunchedEffect(Unit) {
            // runCatching absorbs a failure of requestFocus, for example if the requester is not
            // attached yet, so a failed focus request does not crash the screen.
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Scroll back to the top whenever the query or group filter changes.
    LaunchedEffect(query, group) {
        // Also runs once on first composition, which leaves the list at the top. Without it, a new
        // query could leave the list scrolled partway into a shorter result set.
        listState.scrollToItem(0)
    }

    // The search bar, optional chip and body map, and divider take their natural height. The
    // results list below takes the remaining space through weight(1f).
    Column(modifier = Modifier.fillMaxSize().background(BgDark), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // ── Search bar ────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
                .height(48.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceElevated)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
                .padding(start = 4.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Back arrow (or a close icon) when a back action is given; otherwise a compact search
            // icon.
            if (onBack != null) {
                // Clipping before clickable keeps the press ripple inside the rounded 38 dp
                // target.
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    // Both glyphs carry the same content description and both run onBack;
                    // showCloseButton changes only the icon.
                    Icon(if (showCloseButton) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search", modifier = Modifier.size(20.dp), tint = TextPrimary)
                }
            } else {
                // Decorative and not clickable, which is why the content description is null.
                Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(19.dp), tint = TextSecondary)
                }
            }
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the text field in the same Box. It disappears on
                // the first typed character, because query is then no longer empty.
                if (query.isEmpty()) {
                    Text(
                        "Search exercises or muscles…",
                        color = TextSecondary.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Each keystroke replaces query. That changes the remember keys above, so the
                // matcher and all the section lists are recomputed and the list scrolls back to
                // the top.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = TextPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(AccentEmerald),
                )
            }
            // Clearing empties the query. With no group set, this returns to browsing, scrolls to
            // the top and removes the create card.
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { query = "" },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", modifier = Modifier.size(17.dp), tint = TextSecondary)
                }
            }
            // Body-map toggle — opens/closes the anatomical picker inline below
            val bodyMapActive = bodyMapShown || selectedGroup != null
            // The toggle is highlighted while the map is open or a group is selected, but a tap
            // only opens or closes the map. Closing it leaves the group filter in place, and the
            // chip below then shows it.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (bodyMapActive) AccentEmeraldDark.copy(alpha = 0.75f) else SurfaceDark)
                    .border(1.dp, if (bodyMapActive) AccentEmerald.copy(alpha = 0.65f) else SurfaceOutline, RoundedCornerShape(10.dp))
                    .clickable { bodyMapShown = !bodyMapShown },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.AccessibilityNew,
                    contentDescription = if (bodyMapShown) "Hide body map" else "Filter by body map",
                    modifier = Modifier.size(19.dp),
                    tint = if (bodyMapActive) AccentEmerald else TextSecondary
                )
            }
        }

        // ── Group-filter chip (when a muscle group is selected but map is hidden) ──
        if (selectedGroup != null && !bodyMapShown) {
            // Shown only while a group is selected and the map is hidden, so the filter stays
            // visible and can be cleared. Tapping anywhere on the chip sets the group to null.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(AccentEmeraldDark.copy(alpha = 0.65f))
                        .border(1.dp, AccentEmerald.copy(alpha = 0.60f), RoundedCornerShape(999.dp))
                        .clickable { selectedGroup = null }
                        .padding(start = 10.dp, end = 8.dp, top = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Accent dot marks it as the body-map filter.
                    Box(Modifier.size(6.dp).clip(CircleShape).background(AccentEmerald))
                    // The enclosing condition has already checked that selectedGroup is not null
                    // at this read.
                    Text(selectedGroup!!.commonName, color = AccentEmerald, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Icon(Icons.Default.Close, contentDescription = "Clear muscle filter", modifier = Modifier.size(14.dp), tint = AccentEmerald)
                }
            }
        }

        // ── Anatomical body map ────────────────────────────────────────────
        if (bodyMapShown) {
            // listOfNotNull turns "no group" into an empty highlight list. Tapping the muscle that
            // is already selected clears the filter, and tapping any other muscle replaces it, so
            // at most one group is ever selected.
            AnatomicalBodyMap(
                primaryMuscles = listOfNotNull(selectedGroup),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                showLegend = false,
                onMuscleTap = { tapped ->
                    selectedGroup = if (selectedGroup == tapped) null else tapped
                },
                selectedMuscle = selectedGroup,
            )
        }

        // Separates the fixed controls above from the scrolling results.
        HorizontalDivider(thickness = 0.5.dp, color = SurfaceOutline.copy(alpha = 0.45f))

        // ── Results ────────────────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Each section's rows are drawn by one ExerciseSearchRowItem (the regulars section by its
            // twin RegularsExerciseSearchRowItem): a divider above every row but the first, a tap
            // picks the exercise and a long press opens its guide.
            val rowsOf = { list: List<ExerciseSearchResult> ->
                ExerciseSearchRowItem(list, usageStats, activeSessionExercises, isFullScreen, onSelectExercise, onOpenGuide)
            }
            when {
                // The sectioned layout is used only while browsing and once some usage exists. Any
                // query or group filter, or a profile with no usage at all, falls to the flat list
                // in the else branch.
                browsing && anyLocationUsage -> {
                    // Used-at-this-location section, partitioned by history at this location.
                    if (locationName != null && usedHere.isNotEmpty()) {
                        // The header count is the size of this section after the matcher's cap,
                        // not the number of exercises in the library.
                        item(key = "hdr_used_here") {
                            SearchSectionHeader("Used at $locationName", usedHere.size)
                        }
                        val rows = rowsOf(usedHere)
                        // Rows are keyed by exercise id, so a row keeps its state when the lists
                        // reorder.
                        items(usedHere.size, key = { usedHere[it].exercise.id }) { i -> with(rows) { invoke(i) } }
                    }

                    // Exercises used elsewhere, ranked by overall use.
                    if (moreUsed.isNotEmpty()) {
                        // This section is ranked by overall use. It uses the regulars row builder
                        // instead of rowsOf; its header receives both lists.
                        item(key = "hdr_regulars") { RegularsSectionHeader(usedHere, moreUsed)(this) }
                        val rows = RegularsExerciseSearchRowItem(moreUsed, usageStats, activeSessionExercises, isFullScreen, onSelectExercise, onOpenGuide)
                        items(moreUsed.size, key = { moreUsed[it].exercise.id }) { i -> with(rows) { invoke(i) } }
                    }

                    // Everything else, alphabetically.
                    if (allOthers.isNotEmpty()) {
                        // The catalog section holds every result that has no usage, in the
                        // alphabetical order computed above.
                        item(key = "hdr_catalog") { with(CatalogHeaderItem(allOthers)) { invoke() } }
                        val rows = rowsOf(allOthers)
                        items(allOthers.size, key = { allOthers[it].exercise.id }) { i -> with(rows) { invoke(i) } }
                    }
                }
                else -> {
                    // ── Matcher-ranked list while searching or filtering ──────────────
                    // With no usage history at all, browsing may instead list the most recently
                    // used exercises first, then the most recently created.
                    val flat = if (initialSortMostRecentFirst && browsing) {
                        // Exercises are ordered by lastUsedAt, newest first, with a missing stat
                        // counting as 0, and ties are broken by the newest createdAt. Example: two
                        // never-used exercises created on different days list the newer one first.
                        // While searching or filtering, the matcher's own ranking is kept as is.
                        results.sortedWith(
                            compareByDescending<ExerciseSearchResult> { usageStats[it.exercise.id]?.lastUsedAt ?: 0L }
                                .thenByDescending { it.exercise.createdAt }
                        )
                    } else results
                    // The flat list uses the same row builder as the sections, so rows look the
                    // same in both layouts.
                    val rows = rowsOf(flat)
                    items(flat.size, key = { flat[it].exercise.id }) { i -> with(rows) { invoke(i) } }
                }
            }

            // ── Create card when the typed name matches no existing exercise exactly ─
            if (trimmedSearch.isNotEmpty() && !exactMatch) {
                // Placed after all results in either layout. It receives the trimmed name and the
                // two remembered states, so a type chosen on the card survives further typing.
                item(key = "create_new") { CreateNewExerciseItem(results, onCreateNew, trimmedSearch, showCreateTypes, newExerciseType)(this) }
            }
        }
    }
}


// ─── Fuzzy mode item content ──────────────────────────────────────────────────

@Composable
internal fun SearchSectionHeader(label: String, count: Int) {
    // SpaceBetween pins the count to the right edge, whatever the length of the label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SearchSectionHeader draws a section label with a right-aligned item count. It is used
        // for the location section above.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
        // The count is drawn as a plain number in a dimmer shade than the label.
        Text(
            "$count",
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary.copy(alpha = 0.7f),
        )
    }
}

/**
 * A hairline inset 16 dp on each side, matching the horizontal padding of ExerciseSearchRow, so
 * the divider lines up with the row text.
 */
@Composable
internal fun SearchRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.5.dp,
        color = SurfaceOutline.copy(alpha = 0.45f),
    )
}


/**
 * Draws one result row: the exercise name with a muscle subtitle on the left, and on the right one
 * of three things, in order of priority: a "Today" badge, the usage summary, or a chevron.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ExerciseSearchRow(
    result: ExerciseSearchResult,
    usageStat: ExerciseUsageStat?,
    doneToday: Boolean,
    showChevron: Boolean,
    onClick: () -> Unit,
    onGuideClick: (() -> Unit)?,
) {
    val stat = usageStat
    val exercise = result.exercise
    // Keyed on the name, so the catalog lookup runs again only when the row shows a different
    // exercise. The second element of the returned pair is ignored.
    val (primaryMuscles, _) = remember(exercise.name) { FormGuideCatalog.getMusclesForExercise(exercise.name) }
    // Primary muscle names are joined with commas. When no primary muscles are found, the joined
    // string is blank and the exercise type's label is shown instead.
    val subtitle = remember(primaryMuscles, exercise.type) {
        val primaryNames = primaryMuscles.joinToString(", ") { it.commonName }
        primaryNames.ifBlank { exercise.type.label }
    }
    val lastUsedAt = stat?.lastUsedAt
    val lastUsedAtLocation = stat?.lastUsedAtLocation
    val usedAtCurrentGym = result.usedAtCurrentGym
    // Prefer the last use at the current gym when there is one.
    val relative = remember(lastUsedAt, lastUsedAtLocation, usedAtCurrentGym) {
        // Example: usedAtCurrentGym is true but lastUsedAtLocation is null or 0, so the overall
        // lastUsedAt is used. With no stat at all, the timestamp is 0 and the label is empty.
        formatRelativeUsageDate(
            when {
                usedAtCurrentGym && (lastUsedAtLocation ?: 0L) > 0L -> lastUsedAtLocation ?: 0L
                else -> stat?.lastUsedAt ?: 0L
            },
        )
    }
    // onLongClick is null when no guide callback was given, so a long press then does nothing
    // extra.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onGuideClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = exercise.name,
                style = MaterialTheme.typography.bodyLarge,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelMedium,
                color = TextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Done-today wins over the usage summary, even for an exercise with a long history.
        if (doneToday) {
            // Completed today. Right-aligned the same way as the usage stats column below.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = AccentEmerald,
                        modifier = Modifier.size(13.dp),
                    )
                    Text(
                        text = "Today",
                        style = MaterialTheme.typography.labelMedium,
                        color = AccentEmerald,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The stat may be null here, because doneToday does not need one; isNullOrBlank
                // covers both a missing stat and an empty summary.
                val completedSummary = stat?.lastSummary
                if (!completedSummary.isNullOrBlank()) {
                    Text(
                        text = completedSummary,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFeatureSettings = "tnum",
                        ),
                        color = TextSecondary,
                    )
                }
            }
        } else if (stat != null && stat.totalCount > 0) {
            // Shown only for exercises used at least once; a stat with totalCount 0 falls through
            // to the chevron branch.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Top line: the most recent summary, in semi-bold with tabular
                // digits so numbers line up cleanly.
                val summary = stat.lastSummary
                // A blank summary drops this line, leaving only the date line.
                if (summary.isNotBlank()) {
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontFeatureSettings = "tnum",
                        ),
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Bottom line: relative date (or use count) with a small emerald
                // dot when the exercise was used at the current gym.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The dot and the emerald tint both come from the result's usedAtCurrentGym
                    // flag, so they always appear together.
                    if (result.usedAtCurrentGym) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(AccentEmerald),
                        )
                    }
                    // The use count is a fallback for a blank relative label, which happens only
                    // when the chosen timestamp is 0 or less. Example: with no timestamp and 5
                    // uses, the label is "5×".
                    val label = if (relative.isNotBlank()) relative else "${stat.totalCount}×"
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (result.usedAtCurrentGym) AccentEmerald.copy(alpha = 0.85f) else TextSecondary,
                    )
                }
            }
        } else if (showChevron) {
            // Reached only for exercises with no usage that were not done today, and only in the
            // full-screen layout.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = TextSecondary.copy(alpha = 0.5f),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}


// Formats a past timestamp as a short relative label such as "Today" or "3w ago".
private fun formatRelativeUsageDate(timestampMs: Long): String {
    // 0 and negative values mean "never used", and the empty result lets callers fall back to
    // other text.
    if (timestampMs <= 0L) return ""

    // Both dates use the device zone, so the count is in calendar days, not 24-hour periods: a use
    // at 23:50 yesterday reads "Yesterday" at 00:10 today.
    val zone = ZoneId.systemDefault()
    val usedDate = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // A timestamp in the future gives a negative count, which is clamped to 0 and shown as
    // "Today".
    val days = ChronoUnit.DAYS.between(usedDate, today).coerceAtLeast(0)

    return when {
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        // Example: 10 days gives "10d ago", and 13 days is the last value shown in days.
        days < 14L -> "${days}d ago"
        // Integer division rounds down: 20 days gives "2w ago", and 59 days gives "8w ago".
        days < 60L -> "${days / 7}w ago"
        else -> "${days / 30}mo ago"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseHistorySheet(
    exercise: ExerciseEntity,
    items: List<ExerciseHistoryItem>,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded opens the sheet straight to its expanded state, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismissing by swipe, scrim tap or back press calls onDismiss; the caller is expected to stop
    // showing the sheet then.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
        // The height is capped at 75% of what the sheet allows, so the history list scrolls inside
        // that space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title is the exercise name followed by "History".
            Text(
                text = "${exercise.name} History",
                style = MaterialTheme.typography.titleLarge,
                color = TextPrimary
            )

            // The list gets no modifier here, so it takes the default Modifier.
            ExerciseHistoryList(exercise, items)

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The rows of an exercise's history, newest first as given: gym or routine, date, the logged sets
 * and the session note. Used by [ExerciseHistorySheet] and the exercise hub's HISTORY tab.
 */
@Composable
fun ExerciseHistoryList(
    exercise: ExerciseEntity,
    items: List<ExerciseHistoryItem>,
    modifier: Modifier = Modifier
) {
    // Locale.US keeps the month abbreviation in English whatever the device language. The
    // formatter is built again on every composition.
    val dateFmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    // For an empty list, only the message is shown, and the modifier parameter is not used.
    if (items.isEmpty()) {
        Text(
            text = "No previous sessions logged for this exercise yet.",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary
        )
    } else {
        // The caller's modifier applies only to the LazyColumn, for example to size it inside the
        // hub tab.
        LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by the session-exercise id, so two history items must not share one.
            items(
                items,
                key = { it.sessionExercise.id }
            ) { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(SurfaceElevated)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Falls back to the routine name when the gym name is blank.
                                // If both are blank, this text is empty.
                                Text(
                                    text = item.session.locationNameSnapshot.ifBlank { item.session.routineNameSnapshot },
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = TextPrimary,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Shown only when a machine was named for this entry.
                                item.sessionExercise.machineName.takeIf { it.isNotBlank() }?.let { machine ->
                                    Text(
                                        text = machine,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = TextSecondary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // A blank routine name is labeled as an ad-hoc session. In that
                            // case the title line above may also show nothing.
                            Text(
                                text = if (item.session.routineNameSnapshot.isBlank()) "Ad-hoc session"
                                else item.session.routineNameSnapshot,
                                style = MaterialTheme.typography.labelSmall,
                                color = TextSecondary
                            )
                        }
                        // startedAt is in epoch milliseconds, shown as a date in the device
                        // zone.
                        Text(
                            text = Instant.ofEpochMilli(item.session.startedAt)
                                .atZone(ZoneId.systemDefault()).toLocalDate()
                                .format(dateFmt),
                            style = MaterialTheme.typography.labelMedium,
                            color = TextSecondary
                        )
                    }

                    // The logged sets, in set order.
                    Text(
                        text = AutoPopulateEngine.formatSetsCompact(exercise.type, item.sets),
                        style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"),
                        color = TextPrimary
                    )

                    // The note row appears only for a non-blank session note.
                    item.sessionExercise.sessionNote.takeIf { it.isNotBlank() }?.let { notes ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Icon(
                                Icons.Default.Notes,
                                contentDescription = null,
                                tint = TextSecondary,
                                modifier = Modifier.size(14.dp)
                            )
                            Text(
                                text = notes,
                                style = MaterialTheme.typography.labelMedium,
                                color = TextPrimary
                            )
                        }
                    }
                }
            }
        }
    }
}

// --- Machine Setting Dialog ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MachineSettingDialog(
    setting: MachineSetting?,
    isMachine: Boolean = true,
    showCalibrationShortcut: Boolean = false,
    onOpenCalibration: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    onSave: (MachineSetting) -> Unit,
    onRemove: (() -> Unit)?
) {
    // Keyed on setting: when the caller passes a different setting, both fields reset to its key
    // and value, or to empty for null.
    var key by remember(setting) { mutableStateOf(setting?.key ?: "") }
    var value by remember(setting) { mutableStateOf(setting?.value ?: "") }
    // The presets depend on the equipment kind; "Pad" appears in both lists.
    val options = if (isMachine) {
        listOf("Seat", "Pulley", "Pad", "Pin", "Handle", "Attachment")
    } else {
        listOf("Bench", "Rack", "Safeties", "Grip", "Pad", "Damper")
    }
    
    // Editing versus adding is decided by setting being non-null, and machine versus setup by
    // isMachine, giving four titles.
    SetLogFormSheet(
        title = when {
            setting != null && isMachine -> "Edit Machine Setting"
            setting != null -> "Edit Setup Setting"
            isMachine -> "Add Machine Setting"
            else -> "Add Setup Setting"
        },
        confirmLabel = "Save",
        confirmEnabled = key.isNotBlank() && value.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = {
            if (key.isNotBlank() && value.isNotBlank()) {
                // The blank check is repeated before saving, and both fields are trimmed: "  Seat
                // " is stored as "Seat".
                onSave(MachineSetting(key.trim(), value.trim()))
            }
        },
        destructiveLabel = if (onRemove != null) "Remove" else null,
        onDestructive = onRemove
    ) {
        // A chip shows as selected only when the key matches its text exactly; typing "seat" or
        // any other text deselects every chip, and tapping a chip overwrites whatever was typed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = key == option,
                    onClick = { key = option },
                    label = { Text(option, style = MaterialTheme.typography.labelSmall) }
                )
            }
        }
        OutlinedTextField(
            value = key, onValueChange = { key = it },
            label = { Text("Setting") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = value, onValueChange = { value = it },
            label = { Text("Value") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The calibration shortcut needs both the flag and a callback; if either is missing, it is
        // hidden.
        if (showCalibrationShortcut && onOpenCalibration != null) {
            HorizontalDivider(color = SurfaceOutline)
            TextButton(
                onClick = onOpenCalibration,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Settings, null)
                Spacer(Modifier.width(8.dp))
                Text("Open hexagon calibration")
            }
        }
    }
}


// Sheet for naming the machine used at a gym and calibrating how its weight feels
// (multiplier or offset), plus the weight step.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MachineCalibrationDialog(
    exerciseName: String,
    equipmentCategory: EquipmentCategory,
    gymName: String,
    currentMachineName: String,
    availableMachines: List<String>,
    defaultMultiplier: Double,
    defaultOffsetLbs: Double,
    defaultStep: Double,
    defaultGymCable: Boolean,
    anomaly: EquipmentAnomaly?,
    onSwitchMachine: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String, Double, Double, Double, Boolean) -> Unit
) {
    // Seed the form from the existing calibration, or from the anomaly suggestion
    val suggestedMult = anomaly?.suggestedMultiplier ?: defaultMultiplier
    // The seeds come from the anomaly's suggestion when there is one, else from the current
    // calibration. Every field below is remembered without keys, so it is seeded only once while
    // the sheet is shown.
    val suggestedOffsetLbs = (anomaly?.suggestedOffsetLbs ?: defaultOffsetLbs).toDouble()
    var machineName by remember { mutableStateOf(currentMachineName) }
    var priorLabel by remember { mutableStateOf("") }
    // Modes: 0 is standard, 1 is multiplier and 2 is offset. The multiplier is checked first, so a
    // multiplier of 1.05 with an offset of 5 opens in mode 1. Differences within 0.01 and 0.1
    // count as no change, so 1.005 and 0.05 open as standard.
    var calibrationMode by remember {
        mutableStateOf(
            when {
                abs(suggestedMult - 1.0) > 0.01 -> 1
                abs(suggestedOffsetLbs) > 0.1 -> 2
                else -> 0
            }
        )
    }
    // The multiplier field starts from the seed even when that seed is standard, so switching to
    // mode 1 shows the current value.
    var multText by remember { mutableStateOf(AutoPopulateEngine.fmtNum(suggestedMult)) }
    // The offset is rounded to whole pounds, and 0 shows as an empty field: 4.6 becomes "5", and
    // 0.4 rounds to 0 and shows blank.
    var offsetText by remember { mutableStateOf(round(suggestedOffsetLbs).toInt().let { if (it != 0) it.toString() else "" }) }
    // When an anomaly fired, its suggestion decides the initial gym-wide cable default.
    var applyAsGymCableDefault by remember {
        // Without an anomaly, the checkbox starts from the saved gym-wide cable default.
        mutableStateOf(
            if (anomaly != null) anomaly.suggestGymCableDefault else defaultGymCable
        )
    }
    // The step starts at the saved value, which need not be one of the preset chips.
    var step by remember { mutableStateOf(defaultStep) }

    val stepPresets = listOf(2.5, 5.0, 10.0, 15.0)
    // Reset is offered only when the saved calibration, not the suggestion, differs from standard
    // by more than the same tolerances used above.
    val showReset = abs(defaultMultiplier - 1.0) > 0.01 || abs(defaultOffsetLbs) > 0.1

    // Retitle when launched from a machine-offset-jump anomaly.
    val dialogTitle = if (anomaly?.kind == EquipmentAnomalyKind.MACHINE_OFFSET_JUMP) {
        "Describe Machine"
    } else {
        "Machine & Calibration"
    }

    // Only the active mode's value is saved; the other is forced to neutral. Text that cannot be
    // parsed, such as "1.2.3", saves a multiplier of 1.0 or an offset of 0.0. The cable-default
    // flag is sent as true only in multiplier mode.
    SetLogFormSheet(
        title = dialogTitle,
        subtitle = "$exerciseName · $gymName (${equipmentCategory.label})",
        onDismiss = onDismiss,
        confirmLabel = "Save",
        onConfirm = {
            val mult = if (calibrationMode == 1) (multText.toDoubleOrNull() ?: 1.0) else 1.0
            val offset = if (calibrationMode == 2) (offsetText.toDoubleOrNull() ?: 0.0) else 0.0
            onSave(machineName, priorLabel.trim(), mult, offset, step, calibrationMode == 1 && applyAsGymCableDefault)
        },
        destructiveLabel = if (showReset) "Reset" else null,
        onDestructive = if (showReset) {
            { onSave(machineName, "", 1.0, 0.0, step, false) }
        } else null
    ) {
                    // The anomaly's headline and detail appear above the form so the user sees why
                    // the sheet opened.
                    if (anomaly != null) {
                        Text(
                            "${anomaly.headline}. ${anomaly.detail}",
                            style = MaterialTheme.typography.bodySmall,
                            color = AccentBlue
                        )
                    }
                    // One-tap switch between the machines known at this gym.
                    if (availableMachines.isNotEmpty()) {
                        // Shown only when the gym has known machines.
                        Text("Switch machine at $gymName", style = MaterialTheme.typography.labelMedium,
                            color = TextSecondary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The selected chip follows currentMachineName, not the name typed
                            // below. A tap hands the choice to onSwitchMachine and leaves the text
                            // field unchanged.
                            availableMachines.forEach { name ->
                                FilterChip(
                                    selected = name == currentMachineName,
                                    onClick = { onSwitchMachine(name) },
                                    label = { Text(name, style = MaterialTheme.typography.labelSmall) }
                                )
                            }
                        }
                    }
                    // The typed name is passed to onSave as is, without trimming.
                    OutlinedTextField(value = machineName, onValueChange = { machineName = it },
                        label = { Text("Machine Name (this gym)") },
                        placeholder = { Text("e.g. Cable Tower 2") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    // Only asked when naming a machine for the first time at this gym after a
                    // same-gym anomaly: labels the earlier history under a prior machine name.
                    if (currentMachineName.isBlank() && machineName.isNotBlank()) {
                        // The prior-batch label applies only to a same-gym anomaly. The value is
                        // trimmed at save and goes out empty if nothing was typed.
                        if (anomaly != null && !anomaly.isCrossGym) {
                            OutlinedTextField(value = priorLabel, onValueChange = { priorLabel = it },
                                label = { Text("Label for your previous batch") },
                                placeholder = { Text("Optional. Tags the logs you already see as the old machine (same gym)") },
                                singleLine = true, modifier = Modifier.fillMaxWidth())
                        }
                    }

                    // Calibration mode, then a typed multiplier with common-value presets.
                    Text("Weight feel vs. typical", style = MaterialTheme.typography.labelMedium,
                        color = TextSecondary)
                    // Mode labels for the two calibration modes come from AutoPopulateEngine for
                    // the equipment category; the first chip is always "Standard".
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(
                            0 to "Standard",
                            1 to AutoPopulateEngine.multiplierModeLabel(equipmentCategory),
                            2 to AutoPopulateEngine.offsetModeLabel(equipmentCategory),
                        ).forEach { (mode, label) ->
                            FilterChip(selected = calibrationMode == mode,
                                onClick = {
                                    if (mode == 1 && multText.isBlank()) multText = "1.00"
                                    calibrationMode = mode
                                },
                                label = { Text(label) })
                        }
                    }
                    if (calibrationMode == 1) {
                        // Tapping a preset chip replaces the whole typed value.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The presets are formatted with the same fmtNum as the seed, so a
                            // tapped value looks the same as a seeded one.
                            listOf(0.90, 1.00, 1.10, 1.20).forEach { preset ->
                                SuggestionChip(
                                    onClick = { multText = AutoPopulateEngine.fmtNum(preset) },
                                    label = { Text(AutoPopulateEngine.fmtNum(preset)) }
                                )
                            }
                        }
                        // only digits and "." are accepted
                        OutlinedTextField(value = multText,
                            onValueChange = { multText = it.filter { c -> c.isDigit() || c == '.' } },
                            label = { Text("Multiplier (1.00 = standard)") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal))
                        // The checkbox writes applyAsGymCableDefault, which the save action reads.
                        if (equipmentCategory == EquipmentCategory.CABLE) {
                            // The whole row toggles the flag, not only the checkbox, giving a
                            // larger tap area.
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Shown only in multiplier mode for cable equipment; the save
                                    // still sends the flag only in multiplier mode.
                                    applyAsGymCableDefault = !applyAsGymCableDefault
                                },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = applyAsGymCableDefault,
                                    onCheckedChange = { applyAsGymCableDefault = it }
                                )
                                Text(
                                    "Default for all Cable lifts at $gymName",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = TextPrimary
                                )
                            }
                        }
                    }
                    // The caption is recomputed from the text on each recomposition. Text that
                    // cannot be parsed, such as "-" alone, reads as 0 and shows the neutral hint.
                    if (calibrationMode == 2) {
                        // Live caption decoding the sign of the typed offset.
                        val offsetVal = offsetText.toDoubleOrNull() ?: 0.0
                        // Example: "-10" reads "Stack feels 10 lb lighter than typical", and "7.5"
                        // reads as heavier.
                        val offsetCaption = when {
                            offsetVal < 0 -> "Stack feels ${AutoPopulateEngine.fmtNum(-offsetVal)} lb lighter than typical"
                            offsetVal > 0 -> "Stack feels ${AutoPopulateEngine.fmtNum(offsetVal)} lb heavier than typical"
                            else -> "Negative = easier stack (lifted more), positive = harder stack"
                        }
                        // A minus sign is kept only as the first character of the new text, so
                        // "-12.5" stays, while "1-2" becomes "12". Extra dots are kept and make
                        // the value unparseable.
                        OutlinedTextField(value = offsetText,
                            onValueChange = { offsetText = it.filterIndexed { index, c ->
                                c.isDigit() || c == '.' || (c == '-' && index == 0)
                            } },
                            label = { Text("Offset (lbs); negative = easier stack") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number),
                            supportingText = { Text(offsetCaption) })
                    }

                    // Weight +/- increment, chosen from the preset chips.
                    Text("Weight +/- Step (lbs)", style = MaterialTheme.typography.labelMedium,
                        color = TextSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A tap replaces the step outright. The chips have no selected state, so
                        // the current step is not highlighted.
                        stepPresets.forEach { preset ->
                            SuggestionChip(
                                onClick = { step = preset },
                                label = { Text(AutoPopulateEngine.fmtNum(preset)) }
                            )
                        }
                    }
    }
}


// ── Note dialog ───────────────────────────────────────────────────────────────

@Composable
fun ExerciseNoteDialog(
    exerciseName: String,
    initialText: String,
    initialPinned: Boolean,
    isEdit: Boolean,
    onDismiss: () -> Unit,
    onSave: (text: String, pinned: Boolean, statusToggle: Boolean) -> Unit,
    onRemove: (() -> Unit)?,
) {
    // Seeded once, with no keys; later changes to initialText or initialPinned do not reset the
    // edits.
    var noteText by remember { mutableStateOf(initialText) }
    var statusPinned by remember { mutableStateOf(initialPinned) }

    val title = if (isEdit) "Edit Note" else "Add Note"
    // The lambda reads noteText and statusPinned through their state delegates each time it is
    // called, so it saves the current values even though it is remembered only on isEdit,
    // initialPinned and onSave.
    val onSaveAction = remember(isEdit, initialPinned, onSave) {
        {
            // Only an existing note reports a change of its pin status.
            val toggle = isEdit && statusPinned != initialPinned
            onSave(noteText, statusPinned, toggle)
            Unit
        }
    }
    val onRemoveAction = onRemove

    SetLogFormSheet(
        title = title,
        subtitle = exerciseName,
        onDismiss = onDismiss,
        confirmLabel = "Save",
        onConfirm = onSaveAction,
        destructiveLabel = if (onRemoveAction != null) "Remove" else null,
        onDestructive = onRemoveAction,
    ) {
        // The two chips are mutually exclusive because both write the same flag: "Normal" sets it
        // to false and "Pinned" to true.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !statusPinned,
                onClick = { statusPinned = false },
                label = { Text("Normal") },
            )
            FilterChip(
                selected = statusPinned,
                onClick = { statusPinned = true },
                label = { Text("Pinned") },
            )
        }
        // The placeholder changes with the pin state, but saving is not blocked by an empty note
        // here.
        OutlinedTextField(
            value = noteText,
            onValueChange = { noteText = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(if (statusPinned) "Required note" else "Note (optional)") },
            maxLines = 4,
            minLines = 2,
        )
    }
}


// ── Edit logged set ───────────────────────────────────────────────────────────

@Composable
fun EditSetDialog(
    set:          SetEntryEntity,
    exerciseType: ExerciseType,
    onDismiss:    () -> Unit,
    onSave:       (weightLb: Double?, reps: Int?, distMiles: Double?, durSecs: Int?, note: String?) -> Unit,
    onDelete:     () -> Unit
) {
    // Pre-fill with the set's existing values
    var weightUnit by remember { mutableStateOf(WeightUnit.LB) }
    // Weight starts in pounds, because it is pre-filled from the stored pound value. A null value
    // shows an empty field.
    var weightText by remember { mutableStateOf(set.rawWeightLbs?.let { AutoPopulateEngine.fmtNum(it) } ?: "") }
    var repsText   by remember { mutableStateOf(set.reps?.toString() ?: "") }
    var distUnit   by remember { mutableStateOf(DistanceUnit.MI) }
    var distText   by remember { mutableStateOf(set.distanceMiles?.let { AutoPopulateEngine.fmtNum(it) } ?: "") }
    // Seconds are shown as minutes: 90 s becomes fmtNum(1.5).
    var durMinText by remember { mutableStateOf(set.durationSeconds?.let { AutoPopulateEngine.fmtNum(it / 60.0) } ?: "") }
    var noteText   by remember { mutableStateOf(set.note) }

    // setIndex is zero-based, so the first set is titled "Edit Set #1".
    SetLogFormSheet(
        title       = "Edit Set #${set.setIndex + 1}",
        onDismiss   = onDismiss,
        confirmLabel = "Save",
        onConfirm   = {
            // Only the fields shown for this exercise type are saved
            val weighted = exerciseType == ExerciseType.WEIGHTED || exerciseType == ExerciseType.ASSISTED
            val cardio   = exerciseType == ExerciseType.CARDIO
            val wt  = if (weighted) weightText.trim().toDoubleOrNull()?.let { w ->
                when (weightUnit) { WeightUnit.KG -> w / 0.453592; else -> w }
            } else null
            val rep = if (!cardio) repsText.trim().toIntOrNull() else null
            val dm  = if (cardio) distText.trim().toDoubleOrNull()?.let { d ->
                when (distUnit) { DistanceUnit.KM -> d * 0.621371; else -> d }
            } else null
            val ds  = if (cardio) durMinText.trim().toDoubleOrNull()?.let { (it * 60).toInt() } else null
            onSave(wt, rep, dm, ds, noteText.takeIf { it.isNotBlank() })
        },
        destructiveLabel = "Delete",
        onDestructive = onDelete,
        content = {
            when (exerciseType) {
                // Weighted and assisted sets edit weight and reps; the weight field keeps only
                // digits and dots.
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
                    // Switching the unit clears the text, so a typed number is never read in the
                    // other unit. On save, kilograms are divided by 0.453592 to get pounds, so 100
                    // kg is saved as about 220.46 lb.
                    OutlinedTextField(
                        value = weightText,
                        onValueChange = { weightText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { WeightUnitLabel(weightUnit) },
                        trailingIcon = { WeightUnitTrailing(weightUnit) { weightUnit = it; weightText = "" } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Only digits are kept. A number too large for Int fails toIntOrNull and is
                    // saved as null.
                    OutlinedTextField(
                        value = repsText,
                        onValueChange = { repsText = it.filter { c -> c.isDigit() } },
                        label = { Text("Reps") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Bodyweight sets edit reps only; weight, distance and duration are saved as null.
                ExerciseType.BODYWEIGHT -> {
                    OutlinedTextField(
                        value = repsText,
                        onValueChange = { repsText = it.filter { c -> c.isDigit() } },
                        label = { Text("Reps") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Cardio sets edit distance and duration. Kilometres are multiplied by 0.621371,
                // so 5 km is saved as about 3.107 mi.
                ExerciseType.CARDIO -> {
                    OutlinedTextField(
                        value = distText,
                        onValueChange = { distText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { DistanceUnitLabel(distUnit) },
                        trailingIcon = { DistanceUnitTrailing(distUnit) { distUnit = it; distText = "" } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // On save the minutes are turned into whole seconds by truncation: 1.25 min
                    // becomes 75 s, and 0.99 min becomes 59 s.
                    OutlinedTextField(
                        value = durMinText,
                        onValueChange = { durMinText = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { Text("Duration (min)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            OutlinedTextField(
                value = noteText,
                onValueChange = { noteText = it },
                label = { Text("Note") },
                placeholder = { Text("Optional") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}

// Unit-labelled fields: the label names the unit, and the trailing button shows the current unit
// and switches to the other one.
@Composable
private fun WeightUnitLabel(unit: WeightUnit) {
    // The unit's label is shown inside the field label so the user knows which unit to type in.
    Text("Weight (${unit.label})")
}

@Composable
private fun WeightUnitTrailing(unit: WeightUnit, onChange: (WeightUnit) -> Unit) {
    // The button shows the current unit, and a tap passes the toggled unit to the caller, which
    // also clears the text.
    TextButton(onClick = { onChange(unit.toggle()) }) { Text(unit.label) }
}

@Composable
private fun DistanceUnitLabel(unit: DistanceUnit) {
    Text("Distance (${unit.label})")
}

@Composable
private fun DistanceUnitTrailing(unit: DistanceUnit, onChange: (DistanceUnit) -> Unit) {
    // Works the same way as the weight toggle, but for distance units.
    TextButton(onClick = { onChange(unit.toggle()) }) { Text(unit.label) }
}

private fun calibrationName(state: MutableState<String>): String = state.value

private fun calibrationSeat(state: MutableState<String>): String = state.value

internal fun calibrationMode(state: MutableState<Int>): Int = state.value

internal fun setCalibrationMode(state: MutableState<Int>, value: Int) { state.value = value }

internal fun calibrationPctText(state: MutableState<String>): String = state.value

private fun calibrationLbsText(state: MutableState<String>): String = state.value

private fun calibrationOverride(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationOverride(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun calibrationBarbell(state: MutableState<Double>): Double = state.value

internal fun setCalibrationBarbell(state: MutableState<Double>, value: Double) { state.value = value }

/**
 * Clamps the values before calling onSave: in mode 1 the multiplier is held to 0.1–10.0, so "15"
 * saves as 10.0; in mode 2 the offset is held to -200–200, so "-250" saves as -200.0. Text that
 * cannot be parsed saves 1.0 or 0.0. A blank seat becomes null, and the override flag is sent only
 * in mode 1.
 */
private fun saveCalibration(onSave: (String, String?, Double, Double, Double, Boolean) -> Unit, calcMode: MutableState<Int>, pctPerHole: MutableState<String>, lbsPerHole: MutableState<String>, machineName: MutableState<String>, seat: MutableState<String>, barbell: MutableState<Double>, overridden: MutableState<Boolean>) {
        onSave(
            calibrationName(machineName).trim(),
            calibrationSeat(seat).trim().ifBlank { null },
            if (calibrationMode(calcMode) == 1)
                (calibrationPctText(pctPerHole).toDoubleOrNull() ?: 1.0).coerceIn(0.1, 10.0)
            else 1.0,
            if (calibrationMode(calcMode) == 2)
                (calibrationLbsText(lbsPerHole).toDoubleOrNull() ?: 0.0).coerceIn(-200.0, 200.0)
            else 0.0,
            calibrationBarbell(barbell),
            calibrationMode(calcMode) == 1 && calibrationOverride(overridden),
        )
    }

// Resets the calibration values, keeping only the machine name and barbell weight.
private fun resetCalibration(onReset: (String, String?, Double, Double, Double, Boolean) -> Unit, machineName: MutableState<String>, barbell: MutableState<Double>) {
        // The seat goes out as null, the multiplier as 1.0, the offset as 0.0 and the override as
        // false.
        onReset(
            calibrationName(machineName).trim(),
            null,
            1.0,
            0.0,
            calibrationBarbell(barbell),
            false,
        )
    }

// State readers and writers used by the dialogs and sheets in this file.

internal fun editSetWeightUnit(state: MutableState<WeightUnit>): WeightUnit = state.value

internal fun editSetWeightText(state: MutableState<String>): String = state.value

private fun editSetRepsText(state: MutableState<String>): String = state.value

internal fun editSetDistanceUnit(state: MutableState<DistanceUnit>): DistanceUnit = state.value

internal fun editSetDistanceText(state: MutableState<String>): String = state.value

private fun editSetMinutesText(state: MutableState<String>): String = state.value

private fun editSetNotes(state: MutableState<String>): String = state.value

// Converts the entered values from display units and hands the edited set to onConfirm.
private fun submitEditSet(type: ExerciseType, onConfirm: (weightLbs: Double?, reps: Int?, distanceMiles: Double?, durationSec: Int?, notes: String) -> Unit, weightValue: MutableState<String>, weightUnit: MutableState<WeightUnit>, repsValue: MutableState<String>, notesValue: MutableState<String>, distanceValue: MutableState<String>, distanceUnit: MutableState<DistanceUnit>, cardioMinutesValue: MutableState<String>) {
    // Each exercise type sends only its own fields and null for the rest; weight and distance go
    // through UnitConversion from the chosen display unit. Notes are always trimmed and passed as
    // a string, even when empty.
    when (type) {
        ExerciseType.WEIGHTED, ExerciseType.ASSISTED ->
            onConfirm(
                editSetWeightText(weightValue).toDoubleOrNull()?.let { UnitConversion.displayToLbs(it, editSetWeightUnit(weightUnit)) },
                editSetRepsText(repsValue).toIntOrNull(),
                null,
                null,
                editSetNotes(notesValue).trim(),
            )
        // Bodyweight sends reps only.
        ExerciseType.BODYWEIGHT -> onConfirm(null, editSetRepsText(repsValue).toIntOrNull(), null, null, editSetNotes(notesValue).trim())
        // Minutes are turned into whole seconds by truncation, as in EditSetDialog.
        ExerciseType.CARDIO -> onConfirm(
            null,
            null,
            editSetDistanceText(distanceValue).toDoubleOrNull()?.let { UnitConversion.displayToMiles(it, editSetDistanceUnit(distanceUnit)) },
            editSetMinutesText(cardioMinutesValue).toDoubleOrNull()?.let { (it * 60).toInt() },
            editSetNotes(notesValue).trim(),
        )
    }
}

/**
 * Each writer below assigns state.value directly, and any composable that reads that state then
 * recomposes.
 */
private fun setFuzzySearchText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFuzzySearchMuscleGroup(state: MutableState<MuscleGroup>, group: MuscleGroup) {
    state.value = group
}

internal fun setFuzzySearchExerciseType(state: MutableState<ExerciseType?>, type: ExerciseType?) {
    state.value = type
}

internal fun setMachineSettingField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMachineSettingField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setCalibrationField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCalibrationField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setExerciseNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setEditSetWeightUnit(state: MutableState<WeightUnit>, unit: WeightUnit) {
    state.value = unit
}

internal fun setEditSetWeightText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetRepsText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setEditSetDistanceUnit(state: MutableState<DistanceUnit>, unit: DistanceUnit) {
    state.value = unit
}

internal fun setEditSetDistanceText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetMinutesText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditSetNotes(state: MutableState<String>, s: String) {
    state.value = s
}
