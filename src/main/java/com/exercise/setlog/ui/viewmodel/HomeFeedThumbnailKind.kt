/*
 * The three thumbnail styles a home feed row can take: body map, run or swim.
 */
package com.exercise.setlog.ui.viewmodel

enum class HomeFeedThumbnailKind {
    BODY_MAP,
    RUN,
    SWIM
}
