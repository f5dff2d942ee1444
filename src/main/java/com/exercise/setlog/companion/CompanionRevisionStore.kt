/*
 * Keeps a bounded history of JSON snapshots in one directory. Each recorded revision writes its
 * snapshot to a file named after its id and puts an entry at the front of index.json, so the list
 * runs newest first. When the list grows past maxRevisions, the trailing entries are dropped and
 * their snapshot files deleted. Every public method reads the index under one lock. A missing or
 * unparseable index reads as empty, so the next record rewrites it with only the new entry. A
 * snapshot is returned only when both its index entry and its file exist.
 */
package com.exercise.setlog.companion

import java.io.File
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists pre-change snapshots so the desktop companion can revert edits.
 * Keeps at most [maxRevisions] revisions; older snapshot files are deleted.
 */
class CompanionRevisionStore(
    private val historyDir: File,
    private val maxRevisions: Int = DEFAULT_MAX_REVISIONS
) {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val lock = Any()

    private fun indexFile(): File = File(historyDir, "index.json")

    fun listRevisions(): List<CompanionRevisionEntry> = synchronized(lock) {
        readIndexLocked().revisions
    }

    fun hasRevisions(): Boolean = synchronized(lock) {
        readIndexLocked().revisions.isNotEmpty()
    }

    fun latestRevision(): CompanionRevisionEntry? = synchronized(lock) {
        readIndexLocked().revisions.firstOrNull()
    }

    fun recordRevision(
        action: String,
        summary: String,
        preSnapshotJson: String,
        countsBefore: CompanionDbCounts,
        countsAfter: CompanionDbCounts
    ): CompanionRevisionEntry = synchronized(lock) {
        historyDir.mkdirs()
        val now = System.currentTimeMillis()
        // Ids combine the millisecond time with eight UUID characters, so two revisions recorded
        // in the same millisecond still get different file names.
        val id = "rev_" + now + "_" + UUID.randomUUID().toString().substring(0, 8)
        val entry = CompanionRevisionEntry(
            id = id,
            timestamp = now,
            action = action,
            summary = summary,
            countsBefore = countsBefore,
            countsAfter = countsAfter
        )
        snapshotFile(id).writeText(preSnapshotJson, Charsets.UTF_8)
        val index = readIndexLocked()
        // With maxRevisions 25 and 25 stored entries, the combined list has 26: take keeps the
        // newest 25, and drop yields the oldest one for deletion.
        val updated = (listOf(entry) + index.revisions).take(maxRevisions)
        val removed = (listOf(entry) + index.revisions).drop(maxRevisions)
        for (old in removed) {
            runCatching { snapshotFile(old.id).delete() }
        }
        writeIndexLocked(CompanionRevisionIndex(revisions = updated))
        entry
    }

    fun readSnapshot(id: String): Pair<CompanionRevisionEntry, String>? = synchronized(lock) {
        val entry = readIndexLocked().revisions.firstOrNull { it.id == id } ?: return@synchronized null
        val file = snapshotFile(id)
        if (!file.exists()) return@synchronized null
        entry to file.readText(Charsets.UTF_8)
    }

    private fun snapshotFile(id: String): File = File(historyDir, "$id.json")

    private fun readIndexLocked(): CompanionRevisionIndex {
        if (!indexFile().exists()) return CompanionRevisionIndex()
        return runCatching {
            val raw = indexFile().readText(Charsets.UTF_8)
            json.decodeFromString<CompanionRevisionIndex>(raw)
        }.getOrDefault(CompanionRevisionIndex())
    }

    private fun writeIndexLocked(index: CompanionRevisionIndex) {
        historyDir.mkdirs()
        indexFile().writeText(json.encodeToString(index), Charsets.UTF_8)
    }

    companion object {
        const val DEFAULT_MAX_REVISIONS = 25
    }
}
