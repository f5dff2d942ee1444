/*
 * Converts SetLogBackupV1 to and from indented JSON using one shared configuration.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.json.Json

object JsonBackupCodec {
    private val json =
        Json {
            prettyPrint = true
            // Extra keys in the input are ignored instead of making decode fail.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    fun encode(backup: SetLogBackupV1): String = json.encodeToString(SetLogBackupV1.serializer(), backup)

    fun decode(rawJson: String): SetLogBackupV1 = json.decodeFromString(SetLogBackupV1.serializer(), rawJson)
}
