package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

internal fun readUriText(context: Context, uri: Uri): String? {
    // Null when no stream opens; otherwise the whole file is decoded as UTF-8.
    return context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
        reader.readText()
    }
}
