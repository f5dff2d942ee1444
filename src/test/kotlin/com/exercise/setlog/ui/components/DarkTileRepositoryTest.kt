/*
 * Tests DarkTileRepository.fetchTile against a JDK HttpServer on a free localhost port, which is
 * set as setlog.tiles.baseUrl before each test and restored after. The server answers one path
 * with a 64×64 PNG and every other path with 404. It records each path so the tests can count
 * network fetches. The checks cover the request path, the file cache under cacheDir, and the
 * in-memory reuse of a fetched tile.
 */
package com.exercise.setlog.ui.components

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tiles come from a local server standing in for the tile service (setlog.tiles.baseUrl). */
@RunWith(RobolectricTestRunner::class)
class DarkTileRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private val requested = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val previousBase = System.getProperty("setlog.tiles.baseUrl")

    @Before
    fun startServer() {
        val png = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            // Red rises with x and blue with y, x*4 and y*4 reaching 252, so the image has varied
            // pixels.
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, x * 4 shl 16 or (y * 4))
            ImageIO.write(image, "png", out)
        }.toByteArray()
        server.createContext("/tiles") { exchange ->
            requested += exchange.requestURI.path
            val body = if (exchange.requestURI.path == "/tiles/5/11/7") png else null
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("setlog.tiles.baseUrl", "http://localhost:${server.address.port}/tiles")
    }

    @After
    fun stopServer() {
        server.stop(0)
        if (previousBase == null) System.clearProperty("setlog.tiles.baseUrl")
        else System.setProperty("setlog.tiles.baseUrl", previousBase)
    }

    @Test
    fun tileIsFetchedAsZYXThenServedFromCache() = runBlocking {
        val tile = DarkTileRepository.fetchTile(context, TileKey(5, 7, 11))
        assertNotNull(tile)
        // TileKey(5, 7, 11) is requested as 5/11/7, with the last two numbers swapped, while the
        // cache file keeps the key's order.
        assertEquals(listOf("/tiles/5/11/7"), requested)
        assertEquals(true, File(context.cacheDir, "map_tiles_esri_dark_v1/5/7/11.jpg").length() > 100)
        // Served from memory: the same object comes back, and requested still holds one path.
        assertSame(tile, DarkTileRepository.fetchTile(context, TileKey(5, 7, 11)))
        assertEquals(1, requested.size)
    }

    @Test
    fun missingTileIsNullAndNothingIsCached() = runBlocking {
        assertNull(DarkTileRepository.fetchTile(context, TileKey(5, 8, 11)))
        assertFalse(File(context.cacheDir, "map_tiles_esri_dark_v1/5/8/11.jpg").exists())
    }
}
