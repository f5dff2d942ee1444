/*
 * Draws the trailing control of an address search field. While the searching flag is true it shows
 * a small emerald progress spinner. Otherwise it shows a search button, but only when no direct
 * coordinates are given and the query has non-blank text. In every other case it draws nothing.
 * The button hands the shared state holders, the scope, the lookup function and onSave to
 * runAddressSearch.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.ui.theme.AccentEmerald
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SearchFieldContent(
    directCoords: Coordinates?,
    scope: CoroutineScope,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    selectedCoords: MutableState<Coordinates?>,
    selectedLabel: MutableState<String?>,
    results: MutableState<List<GeocodedPlace>>,
    searchError: MutableState<String?>,
    name: MutableState<String>,
    onSave: (String, Boolean, Coordinates?) -> Unit,
) {
    // This is tested first, so the spinner shows even when direct coordinates exist or the query
    // is blank.
    if (searching.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AccentEmerald,
            strokeWidth = 2.dp,
        )
    } else if (directCoords == null && query.value.isNotBlank()) {
        // Clicking only forwards arguments; the search logic lives in runAddressSearch.
        IconButton(
            onClick = {
                runAddressSearch(
                    onSave = onSave,
                    scope = scope,
                    query = query,
                    selectedCoords = selectedCoords,
                    selectedLabel = selectedLabel,
                    results = results,
                    searchError = searchError,
                    name = name,
                    onLookupAddress = onLookupAddress,
                    searching = searching,
                )
            },
            content = {
                Icon(Icons.Filled.Search, "Search")
            },
        )
    }
}
