package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

internal fun readGpxTexts(uris: List<Uri>, context: Context): List<String> {
    // Unreadable files are dropped silently, so the result can be shorter than uris.
    return uris.mapNotNull { uri -> readUriText(context, uri) }
}
