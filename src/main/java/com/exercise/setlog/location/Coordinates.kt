package com.exercise.setlog.location

data class Coordinates(val latitude: Double, val longitude: Double)
