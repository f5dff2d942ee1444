/*
 * Finds the device position, matches it to saved places, and turns typed text into coordinates.
 * Every coordinate lookup first checks permission, then combines cached last-known fixes (filtered
 * and ranked by selectBestFix) with one-shot current-location requests. Those requests are tried
 * provider by provider under a timeout, and looser cached fixes are the fallback when they yield
 * nothing. findNearestMatch uses haversineMeters to pick the closest saved location whose radius
 * contains the point. Text goes through parseCoordinates or geocodeAddress, which tries the
 * platform Geocoder and then an HTTP JSON search.
 */
package com.exercise.setlog.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.CancellationSignal

import androidx.core.content.ContextCompat

import com.exercise.setlog.data.model.LocationEntity

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray

object LocationInferenceHelper {

    /**
     * Either a fine or a coarse grant is enough here; the coordinate entry points return null when
     * this is false.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Unlike hasLocationPermission, this accepts only the precise-location grant.
     */
    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Drops fixes older than maxAgeMs or less accurate than maxAccuracyMeters, then scans the rest
     * in list order while keeping a running best; returns null when nothing survives. Example:
     * best at t=0 with 40 m, next at t=20 s with 60 m stays behind (within 30 s, not more
     * accurate); a fix at t=45 s with 200 m replaces it (45 000 > 30 000). Each fix is compared
     * only with the current best, so the result can depend on list order.
     */
    fun selectBestFix(
        fixes: List<LocationFix>,
        nowMs: Long = System.currentTimeMillis(),
        maxAgeMs: Long = 60_000L,
        maxAccuracyMeters: Float = 250f,
    ): LocationFix? {
        val candidates = fixes
            .filter { fix ->
                val ageMs = (nowMs - fix.timestampMs).coerceAtLeast(0L)
                ageMs <= maxAgeMs && fix.accuracyMeters <= maxAccuracyMeters
            }
        if (candidates.isEmpty()) return null

        var best = candidates.first()
        for (i in 1 until candidates.size) {
            val fix = candidates[i]
            val deltaMs = fix.timestampMs - best.timestampMs
            // A clearly newer fix wins; within 30 s either way the more accurate one wins.
            if (deltaMs > 30_000L || (deltaMs >= -30_000L && fix.accuracyMeters < best.accuracyMeters)) {
                best = fix
            }
        }
        return best
    }

    /**
     * Reads each enabled provider's cached last location without requesting a new one, then lets
     * selectBestFix rank them. Returns null without permission, without a LocationManager, or when
     * no fix passes the limits.
     */
    fun getBestLastKnownCoordinates(
        context: Context,
        maxAgeMs: Long = 60_000L,
        maxAccuracyMeters: Float = 250f,
    ): Coordinates? {
        if (!hasLocationPermission(context)) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null

        // A failure listing providers counts as no providers, so the result is null instead of an
        // exception.
        val providers = runCatching { locationManager.getProviders(true) }.getOrDefault(emptyList())
        val fixes = providers.mapNotNull { provider ->
            val location = runCatching {
                @Suppress("MissingPermission")
                locationManager.getLastKnownLocation(provider)
            }.getOrNull() ?: return@mapNotNull null

            // A fix without an accuracy value is treated as 100 m: it passes the default 250 m
            // limit but loses to a better-reported fix within 30 s.
            LocationFix(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = if (location.hasAccuracy()) location.accuracy else 100f,
                timestampMs = location.time,
            )
        }

        return selectBestFix(
            fixes = fixes,
            nowMs = System.currentTimeMillis(),
            maxAgeMs = maxAgeMs,
            maxAccuracyMeters = maxAccuracyMeters,
        )?.let { Coordinates(it.latitude, it.longitude) }
    }

    /**
     * Returns the first non-null result of three steps. First, a cached fix within maxCacheAgeMs
     * and 250 m, skipped when maxCacheAgeMs is 0 or less. Second, a low-power fresh request
     * bounded by timeoutMs. Third, a looser cached fix up to 15 minutes old and 350 m.
     */
    suspend fun getQuickCurrentCoordinates(
        context: Context,
        maxCacheAgeMs: Long = 60_000L,
        timeoutMs: Long = 3_500L,
    ): Coordinates? {
        if (!hasLocationPermission(context)) return null

        if (maxCacheAgeMs > 0L) {
            val cached = getBestLastKnownCoordinates(
                context = context,
                maxAgeMs = maxCacheAgeMs,
                maxAccuracyMeters = 250f,
            )
            if (cached != null) return cached
        }

        val fresh = requestCurrentLocation(
            context = context,
            preferCoarseFast = true,
            timeoutMs = timeoutMs,
        )
        if (fresh != null) return fresh

        // Reached when the fresh request timed out or failed, and always below API 30, where
        // requestCurrentLocation returns null.
        return getBestLastKnownCoordinates(
            context = context,
            maxAgeMs = 15 * 60_000L,
            maxAccuracyMeters = 350f,
        )
    }

    /**
     * Skips the cache and asks first for a high-accuracy fix. The fallback accepts only fixes at
     * most 20 s old and within 150 m, much stricter than the quick path's fallback.
     */
    suspend fun getFreshPinCoordinates(
        context: Context,
        timeoutMs: Long = 6_000L,
    ): Coordinates? {
        if (!hasLocationPermission(context)) return null

        val fresh = requestCurrentLocation(
            context = context,
            preferCoarseFast = false,
            timeoutMs = timeoutMs,
        )
        if (fresh != null) return fresh

        return getBestLastKnownCoordinates(
            context = context,
            maxAgeMs = 20_000L,
            maxAccuracyMeters = 150f,
        )
    }

    /**
     * Same as getQuickCurrentCoordinates with a 60 s cache window, but a 4 s default timeout
     * instead of 3.5 s.
     */
    suspend fun getFreshOrLastCoordinates(
        context: Context,
        timeoutMs: Long = 4_000L,
    ): Coordinates? {
        return getQuickCurrentCoordinates(
            context = context,
            maxCacheAgeMs = 60_000L,
            timeoutMs = timeoutMs,
        )
    }

    /**
     * Asks each provider in order for a single current location and returns the first non-null
     * coordinates. The getCurrentLocation calls need API 30, so below that the result is null.
     */
    private suspend fun requestCurrentLocation(
        context: Context,
        preferCoarseFast: Boolean,
        timeoutMs: Long,
    ): Coordinates? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null

        // Low-power mode lists only network then fused; accurate mode lists fused, GPS, then
        // network. Fused is only considered on API 31+, and disabled providers are left out.
        val providerPriority = buildList {
            if (preferCoarseFast && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                locationManager.isProviderEnabled("fused")
            ) {
                add("fused")
            }
            if (!preferCoarseFast && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                add(LocationManager.GPS_PROVIDER)
            }
            if (!preferCoarseFast && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
        }

        if (providerPriority.isEmpty()) return null

        // Example: timeoutMs 6 000 with three providers divides by the cap of 2, giving 3 000
        // each; 3 500 with two gives 1 750, raised to 1 800. The whole loop can wait up to this
        // value times the list size, which can exceed timeoutMs.
        val perProviderTimeoutMs = (timeoutMs / providerPriority.size.coerceAtMost(2))
            .coerceAtLeast(1_800L)

        for (provider in providerPriority) {
            // When the limit passes, the coroutine is cancelled and the value is null, so the loop
            // moves to the next provider.
            val location = withTimeoutOrNull(perProviderTimeoutMs) {
                suspendCancellableCoroutine<Coordinates?> { continuation ->
                    val cancellation = CancellationSignal()
                    // Cancelling the signal stops the platform request once the timeout or caller
                    // cancels the coroutine.
                    continuation.invokeOnCancellation { cancellation.cancel() }

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On API 31+ the request carries the chosen quality, the same duration
                            // as the coroutine limit, and a single update.
                            val locationRequest = LocationRequest.Builder(0L)
                                .setQuality(
                                    if (preferCoarseFast) {
                                        LocationRequest.QUALITY_LOW_POWER
                                    } else {
                                        LocationRequest.QUALITY_HIGH_ACCURACY
                                    }
                                )
                                .setDurationMillis(perProviderTimeoutMs)
                                .setMaxUpdates(1)
                                .build()

                            @Suppress("MissingPermission")
                            locationManager.getCurrentLocation(
                                provider,
                                locationRequest,
                                cancellation,
                                context.mainExecutor
                            ) { location ->
                                if (!continuation.isActive) return@getCurrentLocation
                                // The callback runs on the main executor; the isActive guard above
                                // avoids resuming a continuation that already completed or was
                                // cancelled.
                                continuation.resume(
                                    location?.let {
                                        Coordinates(it.latitude, it.longitude)
                                    }
                                )
                            }
                        } else {
                            // The API 30 overload takes no LocationRequest, so only the coroutine
                            // timeout bounds this wait.
                            @Suppress("MissingPermission")
                            locationManager.getCurrentLocation(
                                provider,
                                cancellation,
                                context.mainExecutor
                            ) { location ->
                                if (!continuation.isActive) return@getCurrentLocation
                                continuation.resume(
                                    location?.let {
                                        Coordinates(it.latitude, it.longitude)
                                    }
                                )
                            }
                        }
                    } catch (_: Throwable) {
                        // Any exception while starting the request resumes with null, so the loop
                        // continues with the next provider.
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                }
            }

            if (location != null) return location
        }

        return null
    }

    /**
     * Skips locations lacking latitude or longitude and keeps those whose own radiusMeters
     * contains the point. Returns the closest, or null if none match. Example: radii of 100 m at
     * distances 80 m and 30 m both match, and the 30 m one wins; on a tie minByOrNull keeps the
     * earlier one.
     */
    fun findNearestMatch(
        current: Coordinates,
        locations: List<LocationEntity>,
    ): LocationMatch? {
        return locations
            .mapNotNull { location ->
                val lat = location.latitude ?: return@mapNotNull null
                val lon = location.longitude ?: return@mapNotNull null
                val distance = haversineMeters(current.latitude, current.longitude, lat, lon)
                if (distance <= location.radiusMeters) LocationMatch(location, distance) else null
            }
            .minByOrNull { it.distanceMeters }
    }

    /**
     * Great-circle distance in meters on a sphere of radius 6 371 km, with inputs in degrees. a is
     * the squared half-chord and c the central angle in radians. Example: (0,0) to (0,1) gives c ≈
     * 0.017453 and about 111 195 m.
     */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val earthRadiusM = 6_371_000.0
        val dLat = Math.toRadians((lat2 - lat1))
        val dLon = Math.toRadians((lon2 - lon1))
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return (earthRadiusM * c).toFloat()
    }

    /**
     * Map-link coordinates anywhere in the text take priority; otherwise the whole trimmed string
     * must be a bare pair. Both paths reject out-of-range values.
     */
    fun parseCoordinates(raw: String): Coordinates? {
        val value = raw.trim()
        if (value.isBlank()) return null

        // Needs "@" or a q= query parameter before two decimals. Example: "@48.8584,2.2945,17z"
        // gives 48.8584, 2.2945 and ignores the zoom suffix. Latitude allows at most two integer
        // digits.
        val googleMapsCoordMatch = Regex(
            pattern = """(?:@|[?&]q=)(-?\d{1,2}\.\d+),\s*(-?\d{1,3}\.\d+)""",
        ).find(value)
        // An out-of-range link match falls through to the plain pattern instead of returning at
        // once.
        if (googleMapsCoordMatch != null) {
            val lat = googleMapsCoordMatch.groupValues[1].toDoubleOrNull()
            val lon = googleMapsCoordMatch.groupValues[2].toDoubleOrNull()
            if (lat != null && lon != null && isValidCoordinate(lat, lon)) {
                return Coordinates(lat, lon)
            }
        }

        // Accepts optional parentheses, optional decimals, and a comma, semicolon or whitespace
        // separator. Example: "(51.5; -0.12)" gives 51.5, -0.12, and "10 20" gives 10.0, 20.0.
        val plainCoordMatch = Regex(
            pattern = """^\(?\s*(-?\d{1,2}(?:\.\d+)?)\s*[,;\s]\s*(-?\d{1,3}(?:\.\d+)?)\s*\)?$""",
        ).matchEntire(value)
        if (plainCoordMatch != null) {
            val lat = plainCoordMatch.groupValues[1].toDoubleOrNull()
            val lon = plainCoordMatch.groupValues[2].toDoubleOrNull()
            if (lat != null && lon != null && isValidCoordinate(lat, lon)) {
                return Coordinates(lat, lon)
            }
        }

        return null
    }

    /**
     * Blank input returns an empty list without any lookup. The HTTP search runs only when the
     * platform geocoder yields nothing; its failures and timeouts also come back as empty lists.
     */
    suspend fun geocodeAddress(
        context: Context,
        query: String,
        maxResults: Int = 5,
    ): List<GeocodedPlace> {
        val trimmed = query.trim()
        if (trimmed.isBlank()) return emptyList()

        val androidResults = geocodeWithAndroidGeocoder(context, trimmed, maxResults)
        if (androidResults.isNotEmpty()) return androidResults

        return geocodeWithNominatim(trimmed, maxResults)
    }

    /**
     * Below API 33 the blocking call runs on the IO dispatcher and exceptions become an empty
     * list. On 33+ the listener API is bridged into a coroutine limited to 6 s, and a timeout also
     * yields an empty list.
     */
    private suspend fun geocodeWithAndroidGeocoder(
        context: Context,
        query: String,
        maxResults: Int,
    ): List<GeocodedPlace> {
        if (!Geocoder.isPresent()) return emptyList()

        val geocoder = Geocoder(context, Locale.getDefault())

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return withContext(Dispatchers.IO) {
                runCatching {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocationName(query, maxResults).orEmpty().mapNotNull(::addressToPlace)
                }.getOrDefault(emptyList())
            }
        }

        return withTimeoutOrNull(6_000L) {
            suspendCancellableCoroutine<List<GeocodedPlace>> { continuation ->
                try {
                    geocoder.getFromLocationName(
                        query,
                        maxResults,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                if (!continuation.isActive) return
                                continuation.resume(addresses.mapNotNull(::addressToPlace))
                            }

                            // An error resumes with an empty list, which sends geocodeAddress on
                            // to the HTTP search.
                            override fun onError(errorMessage: String?) {
                                if (!continuation.isActive) return
                                continuation.resume(emptyList())
                            }
                        }
                    )
                } catch (_: Throwable) {
                    if (continuation.isActive) {
                        continuation.resume(emptyList())
                    }
                }
            }
        } ?: emptyList()
    }

    /**
     * Returns null when coordinates are missing, so mapNotNull drops the address. The label is the
     * first address line; failing that, feature, street, locality and admin area with nulls and
     * exact repeats removed, joined by commas.
     */
    private fun addressToPlace(address: Address): GeocodedPlace? {
        if (!address.hasLatitude() || !address.hasLongitude()) return null

        val labelParts = buildList {
            val line = address.getAddressLine(0)
            if (!line.isNullOrBlank()) {
                add(line)
            } else {
                listOfNotNull(
                    address.featureName,
                    address.thoroughfare,
                    address.locality,
                    address.adminArea,
                ).distinct().forEach { add(it) }
            }
        }

        // Locale.US keeps a dot separator on any device locale; for example 52.52, 13.405 becomes
        // "52.52000, 13.40500".
        val title = labelParts.joinToString(separator = ", ").ifBlank {
            String.format(Locale.US, "%.5f, %.5f", address.latitude, address.longitude)
        }

        return GeocodedPlace(
            label = title,
            coordinates = Coordinates(address.latitude, address.longitude),
        )
    }

    /**
     * Runs a GET search on the IO dispatcher and parses a JSON array. A non-200 status, network
     * error or malformed JSON becomes an empty list through runCatching.
     */
    private suspend fun geocodeWithNominatim(
        query: String,
        maxResults: Int,
    ): List<GeocodedPlace> = withContext(Dispatchers.IO) {
        runCatching {
            // UTF-8 form encoding turns spaces into "+" and escapes commas and other reserved
            // characters in the query string.
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            // The system property setlog.geocode.baseUrl points the lookup at another server
            // (tests and local runs use localhost).
            val base = System.getProperty("setlog.geocode.baseUrl", "https://nominatim.openstreetmap.org")
            val connection = (
                URL("$base/search?format=json&limit=$maxResults&q=$encodedQuery")
                    .openConnection() as HttpURLConnection
                ).apply {
                requestMethod = "GET"
                // Connect and read are each limited to 5 s.
                connectTimeout = 5_000
                readTimeout = 5_000
                setRequestProperty("User-Agent", "SetLog-Android/1.0 (local workout tracker)")
                setRequestProperty("Accept", "application/json")
            }

            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // The finally block below still disconnects on this early return.
                    return@runCatching emptyList<GeocodedPlace>()
                }

                val payload = connection.inputStream.bufferedReader().use { it.readText() }
                val array = JSONArray(payload)
                buildList {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val lat = item.optString("lat").toDoubleOrNull() ?: continue
                        val lon = item.optString("lon").toDoubleOrNull() ?: continue
                        if (!isValidCoordinate(lat, lon)) continue
                        val display = item.optString("display_name").ifBlank {
                            String.format(Locale.US, "%.5f, %.5f", lat, lon)
                        }
                        add(
                            GeocodedPlace(
                                label = display,
                                coordinates = Coordinates(lat, lon),
                            )
                        )
                    }
                }
            } finally {
                // Runs on every path, including a parse failure.
                connection.disconnect()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The bounds are inclusive, so ±90 and ±180 are accepted.
     */
    private fun isValidCoordinate(lat: Double, lon: Double): Boolean {
        return lat in -90.0..90.0 && lon in -180.0..180.0
    }
}
