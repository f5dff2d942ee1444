package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

/**
 * A null output stream writes nothing and throws nothing.
 */
internal fun writeJsonToUri(context: Context, uri: Uri, json: String) {
    context.contentResolver.openOutputStream(uri)?.use { stream ->
        stream.write(json.toByteArray(Charsets.UTF_8))
    }
}
