/*
 * Saves the trimmed note to the per-session note when unpinned, or to the exercise's pinned cues
 * when pinned.
 */
package com.exercise.setlog.ui.viewmodel

internal suspend fun SetLogViewModel.saveNoteUpdate(pinned: Boolean, cur: ActiveExerciseInput, trimmed: String, moveFromOtherSlot: Boolean) {
    if (!pinned) {
        repo.updateSessionExerciseNote(cur.sessionExerciseId, trimmed)
        // Blanks the opposite slot so the text sits in one place.
        if (moveFromOtherSlot) repo.updateExercisePinnedCues(cur.exercise.id, "")
    } else {
        repo.updateExercisePinnedCues(cur.exercise.id, trimmed)
        if (moveFromOtherSlot) repo.updateSessionExerciseNote(cur.sessionExerciseId, "")
    }
}
