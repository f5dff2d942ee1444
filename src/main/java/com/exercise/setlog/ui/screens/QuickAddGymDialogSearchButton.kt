/*
 * Shows the trailing control of an address search: a small spinner while a search runs, a search
 * icon button when a typed address can be looked up, and nothing otherwise. The state holders are
 * passed in by the caller and handed on unchanged to runAddressSearch, so both read and write the
 * same values.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.ui.theme.accentEmerald
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps its inputs as constructor fields, so the composable body takes no parameters.
 */
private class QuickAddGymDialogSearchButton(
    private val directCoords: Coordinates?,
    private val onSave: (String, Boolean, Coordinates) -> Unit,
    private val scope: CoroutineScope,
    private val onLookupAddress: suspend (String) -> List<com.exercise.setlog.location.GeocodedPlace>,
    private val searching: MutableState<Boolean>,
    private val addressQuery: MutableState<String>,
    private val selectedCoords: MutableState<Coordinates?>,
    private val selectedLabel: MutableState<String>,
    private val results: MutableState<List<com.exercise.setlog.location.GeocodedPlace>>,
    private val searchError: MutableState<String?>,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        when {
            // The spinner is checked first, so the button is not shown while searching.value is
            // true.
            searching.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = accentEmerald,
                    strokeWidth = 2.dp,
                )
            }
            // The button appears only when no direct coordinates were given and the query has
            // non-whitespace text; a query of "  " shows nothing.
            directCoords == null && addressQuery.value.isNotBlank() -> {
                // Keyed only on the three plain values; the state holders are captured as
                // references, so later changes to their contents do not rebuild the lambda.
                val onClick = remember(onSave, scope, onLookupAddress) {
                    {
                        runAddressSearch(
                            onSave = onSave,
                            scope = scope,
                            query = addressQuery,
                            selectedCoords = selectedCoords,
                            selectedLabel = selectedLabel,
                            results = results,
                            searchError = searchError,
                            name = name,
                            onLookupAddress = onLookupAddress,
                            searching = searching,
                        )
                    }
                }
                IconButton(onClick = onClick) {
                    Icon(Icons.Filled.Search, contentDescription = "Search")
                }
            }
        }
    }
}
