/*
 * Packs five values into the nested Triple shape that applyLoadedState takes. The third argument,
 * the equipment profile list, is ignored.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails

internal val setLogCombiner: suspend (
    WorkoutSessionWithDetails?,
    String?,
    List<EquipmentProfileEntity>,
    List<LocationEntity>,
    Set<String>,
) -> Triple<WorkoutSessionWithDetails?, String?, Pair<List<LocationEntity>, Set<String>>> =
    { details, selId, _, locations, uncalibrated ->
        Triple(details, selId, locations to uncalibrated)
    }
