/*
 * One chart point by miles covered; elevation and pace may be null.
 */
package com.exercise.setlog.domain

data class ChartSample(val distanceMiles: Double, val elevationFeet: Double?, val paceSecondsPerMile: Double?)
