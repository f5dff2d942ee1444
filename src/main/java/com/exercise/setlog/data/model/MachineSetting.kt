/*
 * Holds one serializable setting as a key and value, both plain strings.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MachineSetting(val key: String, val value: String)
