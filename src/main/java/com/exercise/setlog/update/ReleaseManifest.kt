package com.exercise.setlog.update

import kotlinx.serialization.Serializable

/** The signed release manifest (latest.json) as [UpdateVerifier.parse] reads it. */
@Serializable
data class ReleaseManifest(
    val notes: String = "",
    /** The Android build of this release; null when the release has none. */
    val android: AndroidRelease? = null,
)

/** One APK release: [url] is downloaded, capped at [size] bytes and checked against [sha256]. */
@Serializable
data class AndroidRelease(
    val version: String,
    val versionCode: Int,
    val minSdk: Int,
    val url: String,
    val size: Long,
    val sha256: String,
)
