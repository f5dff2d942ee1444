package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.domain.FuzzyExerciseMatcher
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.components.AnatomicalBodyMap
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.accentEmeraldDark
import com.exercise.setlog.ui.theme.bgDark
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.surfaceElevated
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary

// ─────────────────────────────────────────────────────────────────────────────
// Fuzzy exercise picker — custom search experience
// ─────────────────────────────────────────────────────────────────────────────

/**
 * A fuzzy exercise picker: one search box, fuzzy matching over names + muscle groups,
 * usage-based ranking (from [usageStats]), an inline "Create new exercise" row that pre-fills the
 * [FuzzyExerciseMatcher.parseNewExercise] extraction (name + tags), and an anatomical
 * body-map muscle-group filter.
 *
 * Picking an existing exercise calls [onSelectExisting]; [onCreateNew] receives the parsed name
 * and the chosen type. When [onBack] is given, a back arrow replaces the search icon.
 */
@Composable
fun FuzzyExerciseSearchContent(
    exercises: List<ExerciseEntity>,
    usageStats: Map<String, ExerciseUsageStat>,
    onSelectExisting: (ExerciseEntity) -> Unit,
    onCreateNew: (name: String, type: ExerciseType) -> Unit,
    onBack: (() -> Unit)? = null,
    /** Tapping a non-creation row opens that exercise's detail overlay (when provided). */
    onExerciseTapped: ((ExerciseEntity) -> Unit)? = null,
    initialQuery: String = "",
    initialGroup: MuscleGroup? = null,
    initialBodyMapShown: Boolean = false,
    /** The workout's location. Blank values and the placeholders "Unknown", "Unassigned" and
     *  "Other" are ignored; otherwise a section of exercises used at this location (computed
     *  from [usageStats]) is shown first. */
    category: String? = null,
    /** Exercise ids currently excluded from the live metric display. */
    excluded: Set<String> = emptySet(),
    /** Whether rows offer the metric-exclusion UI. */
    canCreate: Boolean = false,
    autoFocus: Boolean = true,
) {
    var query by remember { mutableStateOf(initialQuery) }
    var selectedGroup by remember { mutableStateOf(initialGroup) }
    var bodyMapShown by remember { mutableStateOf(initialBodyMapShown) }
    // Starts as WEIGHTED and changes only through the create row's onTypeChange, so it carries
    // over when the query changes.
    var newType by remember { mutableStateOf(ExerciseType.WEIGHTED) }
    // Whether the new-exercise type was picked by hand; cleared whenever the query text changes.
    var typeEditedManually by remember { mutableStateOf(false) }
    // Usage-ranked sections appear only once there's any usage history at all, so a fresh
    // profile keeps a single flat list (no empty headings).
    val anyLocationUsage = remember(usageStats) {
        usageStats.values.any { it.totalCount > 0 }
    }

    val focusRequester = remember { FocusRequester() }

    val listState = rememberLazyListState()

    // These are plain copies of the state for this composition. group, as a val, can be
    // smart-cast, and both serve as remember keys.
    val search = query
    val group = selectedGroup
    // A larger result cap while browsing without a query or group filter.
    val results = remember(search, exercises, usageStats, group) {
        // The browsing sections below only regroup this capped list, so while browsing, an
        // exercise outside the first 120 results appears in none of them.
        FuzzyExerciseMatcher.search(search, exercises, usageStats, group, if (search.isBlank() && group == null) 120 else 40)
    }
    val browsing = search.isBlank() && group == null
    val trimmedSearch = search.trim()
    // The check is case-insensitive and uses the trimmed text, but only among the returned
    // results. For example, " bench press " hides the create row when "Bench Press" is among them.
    val exactMatch = results.any { it.exercise.name.equals(trimmedSearch, true) }

    // The location name, or null when it's blank or a placeholder.
    val locationName = remember(category) {
        // For example, " other " trims to "Other" and becomes null, as does "   ", while " Home
        // Gym " passes through as "Home Gym".
        category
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
        // This is empty when there is no real location. Missing stats count as 0, so only
        // exercises with at least one use here qualify. Ties on count go to the later
        // lastUsedAtLocation, and a missing time counts as 0L, so it sorts last.
        if (locationName == null) emptyList() else results.filter { (usageStats[it.exercise.id]?.locationCount ?: 0) > 0 }
            .sortedWith(
                compareByDescending<ExerciseSearchResult> { usageStats[it.exercise.id]?.locationCount ?: 0 }
                    .thenByDescending { usageStats[it.exercise.id]?.lastUsedAtLocation ?: 0L }
            )
    }
    // Keyed on usedHere as well, because the ids it excludes come from there.
    val moreUsed = remember(results, usageStats, usedHere) {
        val hereIds = usedHere.map { it.exercise.id }.toSet()
        // Example: A and B both have totalCount 5 and B was used more recently, so B comes first.
        // An exercise already under "Used at" is left out even if its overall total is higher.
        results.filter { it.exercise.id !in hereIds && (usageStats[it.exercise.id]?.totalCount ?: 0) > 0 }
            .sortedWith(
                compareByDescending<ExerciseSearchResult> { usageStats[it.exercise.id]?.totalCount ?: 0 }
                    .thenByDescending { usageStats[it.exercise.id]?.lastUsedAt ?: 0L }
            )
    }
    // The three browsing sections partition the results: an id goes to "Used at" first, else "Most
    // used", else "All exercises". LazyColumn throws on duplicate item keys, so no id may appear
    // in two sections.
    val moreUsedIds = remember(usedHere, moreUsed) {
        (usedHere.map { it.exercise.id } + moreUsed.map { it.exercise.id }).toSet()
    }
    val allOthers = remember(results, moreUsedIds) {
        // Sorted by lowercased name, so "bench" and "Bench" sort together instead of all
        // capitalised names coming first.
        results.filter { it.exercise.id !in moreUsedIds }
            .sortedBy { it.exercise.name.lowercase() }
    }

    if (autoFocus) {
        LaunchedEffect(Unit) {
            // requestFocus throws if the requester isn't attached yet. Such a failure is dropped
            // and the field simply stays unfocused. Keyed on Unit, this runs once when the content
            // enters composition.
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Scroll back to the top whenever the query or group filter changes.
    LaunchedEffect(query, group) {
        // Keyed on the raw query, so even a whitespace-only edit scrolls to the top. It also runs
        // once on first composition.
        listState.scrollToItem(0)
    }

    Column(modifier = Modifier.fillMaxSize().background(bgDark), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // ── Search bar ────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
                .height(48.dp).clip(RoundedCornerShape(14.dp)).background(surfaceElevated)
                .border(1.dp, surfaceOutline, RoundedCornerShape(14.dp))
                .padding(start = 4.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Back arrow when a back action is given; otherwise a compact search icon.
            if (onBack != null) {
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search", modifier = Modifier.size(20.dp), tint = textPrimary)
                }
            } else {
                Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(19.dp), tint = textSecondary)
                }
            }
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Shown only for an empty query, not a blank one. It is drawn first in the Box, so
                // the text field sits on top of it.
                if (query.isEmpty()) {
                    Text(
                        "Search exercises or muscles…",
                        color = textSecondary.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                BasicTextField(
                    value = query,
                    onValueChange = { query = it; typeEditedManually = false },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(accentEmerald),
                )
            }
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { query = "" },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", modifier = Modifier.size(17.dp), tint = textSecondary)
                }
            }
            // Body-map toggle — opens/closes the anatomical picker inline below
            val bodyMapActive = bodyMapShown || selectedGroup != null
            // Tapping toggles only the map's visibility and never clears the group. The highlight
            // stays on while a group filter is set, even with the map hidden.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (bodyMapActive) accentEmeraldDark.copy(alpha = 0.75f) else surfaceDark)
                    .border(1.dp, if (bodyMapActive) accentEmerald.copy(alpha = 0.65f) else surfaceOutline, RoundedCornerShape(10.dp))
                    .clickable { bodyMapShown = !bodyMapShown },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.AccessibilityNew,
                    contentDescription = if (bodyMapShown) "Hide body map" else "Filter by body map",
                    modifier = Modifier.size(19.dp),
                    tint = if (bodyMapActive) accentEmerald else textSecondary
                )
            }
        }

        // ── Group-filter chip (when a muscle group is selected but map is hidden) ──
        if (selectedGroup != null && !bodyMapShown) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Tapping anywhere on the chip clears the group filter. The map stays hidden.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(accentEmeraldDark.copy(alpha = 0.65f))
                        .border(1.dp, accentEmerald.copy(alpha = 0.60f), RoundedCornerShape(999.dp))
                        .clickable { selectedGroup = null }
                        .padding(start = 10.dp, end = 8.dp, top = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Accent dot marks it as the body-map filter.
                    Box(Modifier.size(6.dp).clip(CircleShape).background(accentEmerald))
                    // selectedGroup is non-null here because of the enclosing check. The !! is
                    // still needed because a delegated var can't be smart-cast.
                    Text(selectedGroup!!.commonName, color = accentEmerald, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Icon(Icons.Default.Close, contentDescription = "Clear muscle filter", modifier = Modifier.size(14.dp), tint = accentEmerald)
                }
            }
        }

        // ── Anatomical body map ────────────────────────────────────────────
        if (bodyMapShown) {
            // The filter selects a single group: tapping the selected group clears it, and tapping
            // another replaces it. Hiding the map keeps the selection, which then shows as the
            // chip above.
            AnatomicalBodyMap(
                selectedGroups = listOfNotNull(selectedGroup),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                interactive = selectedGroup != null,
                onGroupTapped = { tapped ->
                    selectedGroup = if (selectedGroup == tapped) null else tapped
                },
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = surfaceOutline.copy(alpha = 0.45f))

        // ── Results ────────────────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // ── Inline create row when the typed name matches no existing exercise exactly ─
            if (trimmedSearch.isNotEmpty() && !exactMatch) {
                // Parsed from the trimmed query each time the list content is built. onCreate
                // passes parsed.name rather than the raw text, together with whatever newType
                // holds at that moment.
                val parsed = FuzzyExerciseMatcher.parseNewExercise(trimmedSearch)
                item {
                    CreateExerciseRow(
                        name = parsed.name,
                        selectedType = newType,
                        onTypeChange = { newType = it; typeEditedManually = true },
                        parsed = parsed,
                        onCreate = {
                            onCreateNew(parsed.name, newType)
                        }
                    )
                }
            }

            when {
                // Sections appear only while browsing with some usage history. Otherwise (a query,
                // a group filter, or no history at all) results keep the matcher's order in one
                // flat list with no headings.
                browsing && anyLocationUsage -> {
                    // Used-at-this-location section, partitioned by history at this location.
                    if (locationName != null && usedHere.isNotEmpty()) {
                        item {
                            Text(
                                text = "Used at $locationName",
                                color = textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                            )
                        }
                        items(usedHere, key = { it.exercise.id }) { result ->
                            val current = result.exercise
                            // onClick opens the detail overlay when onExerciseTapped is given and
                            // otherwise picks the exercise. onSelect always picks it. canExclude
                            // follows canCreate, and the same wiring repeats in every section
                            // below.
                            ExistingExerciseRow(
                                result = result,
                                usageStats = usageStats,
                                canExclude = canCreate,
                                excluded = current.id in excluded,
                                onClick = {
                                    if (onExerciseTapped != null) onExerciseTapped(current)
                                    else onSelectExisting(current)
                                },
                                onSelect = { onSelectExisting(current) },
                            )
                        }
                    }

                    // Exercises used elsewhere, ranked by overall use.
                    if (moreUsed.isNotEmpty()) {
                        item {
                            Text(
                                text = "Most used",
                                color = textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                            )
                        }
                        items(moreUsed, key = { it.exercise.id }) { result ->
                            val current = result.exercise
                            ExistingExerciseRow(
                                result = result,
                                usageStats = usageStats,
                                canExclude = canCreate,
                                excluded = current.id in excluded,
                                onClick = {
                                    if (onExerciseTapped != null) onExerciseTapped(current)
                                    else onSelectExisting(current)
                                },
                                onSelect = { onSelectExisting(current) },
                            )
                        }
                    }

                    // Everything else, alphabetically.
                    if (allOthers.isNotEmpty()) {
                        item {
                            Text(
                                text = "All exercises",
                                color = textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                            )
                        }
                        items(allOthers, key = { it.exercise.id }) { result ->
                            val current = result.exercise
                            ExistingExerciseRow(
                                result = result,
                                usageStats = usageStats,
                                canExclude = canCreate,
                                excluded = current.id in excluded,
                                onClick = {
                                    if (onExerciseTapped != null) onExerciseTapped(current)
                                    else onSelectExisting(current)
                                },
                                onSelect = { onSelectExisting(current) },
                            )
                        }
                    }
                }
                else -> {
                    // ── Matcher-ranked list while searching or filtering ──────────────
                    items(results, key = { it.exercise.id }) { result ->
                        val current = result.exercise
                        // The same row wiring as the browsing sections, shown in the matcher's
                        // order and without headings.
                        ExistingExerciseRow(
                            result = result,
                            usageStats = usageStats,
                            canExclude = canCreate,
                            excluded = current.id in excluded,
                            onClick = {
                                if (onExerciseTapped != null) onExerciseTapped(current)
                                else onSelectExisting(current)
                            },
                            onSelect = { onSelectExisting(current) },
                        )
                    }
                }
            }
        }
    }
}
