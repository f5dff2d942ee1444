package com.exercise.setlog.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dark basemap tiles, served from an in-memory cache, the on-disk cache,
 *  or the Esri dark gray canvas tile service, in that order. */
internal object DarkTileRepository {
    /**
     * Capacity counts tiles, not bytes: at most 96 bitmaps stay in memory.
     */
    private val memoryCache = LruCache<TileKey, ImageBitmap>(96)
    @Volatile private var legacyCacheCleaned = false

    fun getFromMemory(key: TileKey): ImageBitmap? = memoryCache.get(key)

    suspend fun fetchTile(context: Context, key: TileKey): ImageBitmap? {
        memoryCache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            // One-time cleanup of cache dirs left by earlier tile sources
            // so they don't linger on disk.
            if (!legacyCacheCleaned) {
                // The flag is set before the attempt, so a failed delete is not retried while this
                // process lives.
                legacyCacheCleaned = true
                runCatching {
                    listOf("map_tiles", "map_tiles_osm_v1").forEach { old ->
                        File(context.cacheDir, old).takeIf(File::exists)?.deleteRecursively()
                    }
                }
            }
            val dir = File(context.cacheDir, "map_tiles_esri_dark_v1/${key.z}/${key.x}")
            val file = File(dir, "${key.y}.jpg")
            // Files of 100 bytes or less count as missing and are fetched again.
            if (file.exists() && file.length() > 100) {
                runCatching { BitmapFactory.decodeFile(file.absolutePath) }
                    .getOrNull()?.asImageBitmap()?.let {
                        memoryCache.put(key, it)
                        return@withContext it
                    }
            }
            // The tile service addresses tiles as z/y/x. The system property setlog.tiles.baseUrl
            // points fetching at another server (tests and local runs use localhost).
            val base = System.getProperty("setlog.tiles.baseUrl")
                ?: "https://server.arcgisonline.com/ArcGIS/rest/services/Canvas/World_Dark_Gray_Base/MapServer/tile"
            val url = "$base/${key.z}/${key.y}/${key.x}"
            val bytes = runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Six seconds each for connecting and for reading.
                    connectTimeout = 6000
                    readTimeout = 6000
                    setRequestProperty("User-Agent", "SetLog/1.0 (Android; personal workout tracker; https://git.example/dev/setlog)")
                }
                try {
                    // Any status other than 200 yields null, so the tile is reported as
                    // unavailable.
                    if (conn.responseCode != 200) null else conn.inputStream.use { it.readBytes() }
                } finally {
                    // Runs even when the read throws, releasing the connection.
                    conn.disconnect()
                }
            }.getOrNull() ?: return@withContext null
            // Only cache bytes that actually decode as an image; the decoded
            // bitmap is reused directly instead of re-reading it from disk.
            val bitmap = runCatching {
                // Non-image bytes decode to null, so nothing is written to disk.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull() ?: return@withContext null
            // A failed disk write is ignored; the tile is still returned and kept in memory.
            runCatching {
                dir.mkdirs()
                file.writeBytes(bytes)
            }
            bitmap.asImageBitmap().also { memoryCache.put(key, it) }
        }
    }
}
