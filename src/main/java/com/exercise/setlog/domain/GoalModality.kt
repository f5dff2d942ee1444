/*
 * Lists three goal kinds (lifting, running and swimming) with no attached data.
 */
package com.exercise.setlog.domain

enum class GoalModality { LIFT, RUN, SWIM }
