/*
 * Three-way side value: front, back, or both sides together.
 */
package com.exercise.setlog.domain

enum class BodySide { FRONT, BACK, BOTH }
