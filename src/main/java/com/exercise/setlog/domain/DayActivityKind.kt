package com.exercise.setlog.domain

/** What a given calendar day had recorded. */
enum class DayActivityKind { NONE, LIFT, RUN, BOTH }
