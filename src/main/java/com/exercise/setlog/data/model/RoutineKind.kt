/*
 * The two routine kinds, stored by their names in RoutineEntity.kind.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class RoutineKind { WORKOUT, RUN }
