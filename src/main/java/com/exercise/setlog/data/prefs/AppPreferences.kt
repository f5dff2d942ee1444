/*
 * Keeps app settings in one private SharedPreferences file. The timer settings, weekly goals,
 * companion flag and companion token set are mirrored as StateFlows, each seeded once when the
 * object is built. Every setter writes with apply() and then replaces the flow value, so
 * collectors see the change at once. Weekly goals are stored as a JSON string. The migration flag
 * and the dismissed run ids are read straight from preferences and have no flow. Changes made to
 * the same file outside this class never reach the flows.
 */
package com.exercise.setlog.data.prefs

import android.content.Context
import com.exercise.setlog.domain.WeeklyGoal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("setlog_prefs", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored goals that carry extra fields still decode. encodeDefaults
     * writes properties that hold their default values too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * These flow initializers call prefs, so they must stay declared below prefs and json.
     * Property initializers run top to bottom.
     */
    private val _timerPrefs = MutableStateFlow(load())
    val timerPrefs: StateFlow<TimerPrefs> = _timerPrefs.asStateFlow()

    private val _weeklyGoals = MutableStateFlow(loadWeeklyGoals())
    val weeklyGoals: StateFlow<List<WeeklyGoal>> = _weeklyGoals.asStateFlow()

    private val _companionTailscaleOnly = MutableStateFlow(
        prefs.getBoolean(KEY_COMPANION_TAILSCALE_ONLY, false),
    )
    val companionTailscaleOnly: StateFlow<Boolean> = _companionTailscaleOnly.asStateFlow()

    private val _trustedCompanionTokens = MutableStateFlow(loadTrustedCompanionTokens())
    val trustedCompanionTokens: StateFlow<Set<String>> = _trustedCompanionTokens.asStateFlow()

    private fun load(): TimerPrefs = TimerPrefs(
        globalDefaultRestSeconds = prefs.getInt(KEY_DEFAULT_REST, 90),
        overdueNudgeEnabled = prefs.getBoolean(KEY_OVERDUE_NUDGE, true),
        lastLocationId = prefs.getString(KEY_LAST_LOCATION, null),
    )

    private fun loadWeeklyGoals(): List<WeeklyGoal> {
        // A missing key yields an empty goal list.
        val raw = prefs.getString(KEY_WEEKLY_GOALS, null) ?: return emptyList()
        // Malformed or incompatible JSON also falls back to an empty list instead of throwing.
        return runCatching { json.decodeFromString<List<WeeklyGoal>>(raw) }.getOrDefault(emptyList())
    }

    /**
     * A null set becomes empty, and blank entries are dropped on load.
     */
    private fun loadTrustedCompanionTokens(): Set<String> =
        prefs.getStringSet(KEY_TRUSTED_COMPANION_TOKENS, emptySet())
            ?.filter { it.isNotBlank() }?.toSet().orEmpty()

    /** Persists the companion Tailscale-only flag and publishes it. */
    fun setCompanionTailscaleOnly(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_COMPANION_TAILSCALE_ONLY, enabled).apply()
        _companionTailscaleOnly.value = enabled
    }

    fun addTrustedCompanionToken(token: String) {
        val t = token.trim()
        if (t.isEmpty()) return
        // The set is capped at 20 tokens. With 20 stored, adding a new token drops the first one
        // in the set's iteration order. Re-adding a token that is already present leaves the set
        // unchanged.
        val updated = (_trustedCompanionTokens.value + t).toList().takeLast(20).toSet()
        prefs.edit().putStringSet(KEY_TRUSTED_COMPANION_TOKENS, updated).apply()
        _trustedCompanionTokens.value = updated
    }

    fun revokeAllTrustedCompanionTokens() {
        // Removing the key makes the next load return an empty set.
        prefs.edit().remove(KEY_TRUSTED_COMPANION_TOKENS).apply()
        _trustedCompanionTokens.value = emptySet()
    }

    /**
     * Reports false until markWeeklyGoalsMigrated or setWeeklyGoals has run.
     */
    fun hasMigratedWeeklyGoals(): Boolean = prefs.getBoolean(KEY_WEEKLY_GOALS_MIGRATED, false)

    fun markWeeklyGoalsMigrated() {
        prefs.edit().putBoolean(KEY_WEEKLY_GOALS_MIGRATED, true).apply()
    }

    /**
     * The goals JSON and the migration flag are put in one edit, so they are stored together.
     */
    fun setWeeklyGoals(goals: List<WeeklyGoal>) {
        prefs.edit()
            .putString(KEY_WEEKLY_GOALS, json.encodeToString(goals))
            .putBoolean(KEY_WEEKLY_GOALS_MIGRATED, true)
            .apply()
        _weeklyGoals.value = goals
    }

    fun setGlobalDefaultRest(seconds: Int) {
        // Out-of-range values are clamped before storing and publishing. For example, 5 becomes
        // 15, 900 becomes 600, and 120 stays 120.
        val clamped = seconds.coerceIn(15, 600)
        prefs.edit().putInt(KEY_DEFAULT_REST, clamped).apply()
        // copy replaces only this field and keeps the other timer settings.
        _timerPrefs.value = _timerPrefs.value.copy(globalDefaultRestSeconds = clamped)
    }

    fun setOverdueNudgeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OVERDUE_NUDGE, enabled).apply()
        _timerPrefs.value = _timerPrefs.value.copy(overdueNudgeEnabled = enabled)
    }

    fun setLastLocationId(locationId: String?) {
        // Passing null to putString removes the key, so load() then returns null.
        prefs.edit().putString(KEY_LAST_LOCATION, locationId).apply()
        _timerPrefs.value = _timerPrefs.value.copy(lastLocationId = locationId)
    }

    companion object {
        private const val KEY_DEFAULT_REST = "default_rest_sec"
        private const val KEY_OVERDUE_NUDGE = "overdue_nudge_enabled"
        private const val KEY_LAST_LOCATION = "last_location_id"
        private const val KEY_WEEKLY_GOALS = "weekly_goals_json"
        private const val KEY_WEEKLY_GOALS_MIGRATED = "weekly_goals_migrated"
        private const val KEY_COMPANION_TAILSCALE_ONLY = "companion_tailscale_only"
        private const val KEY_TRUSTED_COMPANION_TOKENS = "trusted_companion_tokens"
        /**
         * The dismissed run ids are kept only in preferences, with no flow mirroring them.
         */
        private const val KEY_DISMISSED_HC_RUN_IDS = "dismissed_hc_run_ids"
    }

    /** IDs of Health Connect runs that were dismissed. */
    fun getDismissedHealthConnectIds(): Set<String> =
        prefs.getStringSet(KEY_DISMISSED_HC_RUN_IDS, emptySet())?.toSet().orEmpty()

    fun dismissHealthConnectRunId(hcId: String) {
        if (hcId.isBlank()) return
        // Each call re-reads the stored set. A duplicate id leaves it unchanged, and blank ids are
        // ignored.
        val updated = getDismissedHealthConnectIds() + hcId
        prefs.edit().putStringSet(KEY_DISMISSED_HC_RUN_IDS, updated).apply()
    }

    /** Removes a run id from the dismissed set. */
    fun undismissHealthConnectRunId(hcId: String) {
        if (hcId.isBlank()) return
        // Removing an id that is not in the set writes the same set back.
        val updated = getDismissedHealthConnectIds() - hcId
        prefs.edit().putStringSet(KEY_DISMISSED_HC_RUN_IDS, updated).apply()
    }
}
