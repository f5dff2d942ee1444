/*
 * Keeps a recent location and its accuracy in two state flows, so captures can read a position
 * without waiting for a new fix. startWarmup first seeds the flows from the best recent cached
 * fix, then on the main thread registers one listener with the fused (API 31+) and GPS providers.
 * Each live fix goes through recordFreshFix. After two fixes at 12 m or better, or after 25 s,
 * stopInternal unregisters the listener, unless keep-alive is on. Listening state is changed only
 * on the main looper, through posted blocks, the listener and the timeout runnable.
 */
package com.exercise.setlog.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.exercise.setlog.data.model.RoutePoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Maintains a lightweight "hot" location so location captures can attach
 * GPS metadata immediately. Safe to call [startWarmup] from anywhere — the
 * manager stops on its own after [WARMUP_TIMEOUT_MS] or once enough
 * accurate fixes arrive, unless [keepAliveMode] is set.
 */
object GpsWarmupManager {

    private const val WARMUP_TIMEOUT_MS = 25_000L
    private const val REQUIRED_LOCKED_FIXES = 2
    private const val LOCKED_ACCURACY_METERS = 12f

    /**
     * All writes to the listening fields below go through this handler or main-looper callbacks,
     * so they never run concurrently.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _warmLocation = MutableStateFlow<RoutePoint?>(null)
    val warmLocation: StateFlow<RoutePoint?> = _warmLocation.asStateFlow()
    private val _warmAccuracyMeters = MutableStateFlow<Float?>(null)
    val warmAccuracyMeters: StateFlow<Float?> = _warmAccuracyMeters.asStateFlow()

    private var isListening = false
    private var keepAliveMode = false
    private var activeLocationManager: LocationManager? = null
    private var stopRunnable: Runnable? = null
    private var consecutiveGoodFixes = 0

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            recordFreshFix(location)
            // A fix without accuracy is scored as 999 m, so it never counts toward the locked
            // total.
            val acc = if (location.hasAccuracy()) location.accuracy else 999f
            if (acc <= LOCKED_ACCURACY_METERS) {
                // This counter is reset only when a new listening session starts.
                consecutiveGoodFixes++
                if (!keepAliveMode && consecutiveGoodFixes >= REQUIRED_LOCKED_FIXES) {
                    stopInternal()
                }
            }
        }

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    /** Update warm state immediately from any location object (cache/last-known/fresh fix). */
    fun recordFreshFix(location: Location) {
        val accuracy = if (location.hasAccuracy()) location.accuracy else null
        // Accuracy is published even when the fix is rejected below, so a 95 m fix updates this
        // flow while warmLocation keeps its older point.
        _warmAccuracyMeters.value = accuracy
        // A fix with no accuracy is accepted; one at 80.5 m is not.
        val acceptable = accuracy == null || accuracy <= 80f
        if (acceptable) {
            // The timestamp is the moment of recording, not the fix's own time, so a cached fix up
            // to five minutes old gets a current stamp.
            _warmLocation.value = RoutePoint(
                lat = location.latitude,
                lon = location.longitude,
                altitudeMeters = if (location.hasAltitude()) location.altitude else null,
                timestampMs = System.currentTimeMillis(),
                speedMps = if (location.hasSpeed()) location.speed else null
            )
        }
    }

    /**
     * Seeds [warmLocation] from the OS last-known fixes if a fresh-enough
     * reading is available, then registers for live updates from the
     * fused and GPS providers.
     */
    fun startWarmup(context: Context, keepAlive: Boolean = false) {
        // Without fine-location permission the call returns and leaves every state unchanged.
        if (!LocationInferenceHelper.hasFineLocationPermission(context)) return
        val appContext = context.applicationContext
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val now = System.currentTimeMillis()
        // Each lookup is wrapped so that a thrown exception just drops that provider. The fused
        // provider is asked only on API 31+.
        val lastKnown = listOf(
            runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull(),
            if (Build.VERSION.SDK_INT >= 31) runCatching {
                locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER)
            }.getOrNull() else null,
            runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        ).mapNotNull { it }
            .filter { loc ->
                // Only trust cache entries that are recent and reasonably accurate.
                val age = (now - loc.time).coerceAtLeast(0L)
                // Cached fixes older than five minutes or worse than 100 m are dropped.
                age <= 5 * 60 * 1000L && (!loc.hasAccuracy() || loc.accuracy <= 100f)
            }
            .minByOrNull { loc ->
                val age = (now - loc.time).coerceAtLeast(0L)
                (age / 1000f) + (if (loc.hasAccuracy()) loc.accuracy else 50f)
            }
        if (lastKnown != null) {
            // Preload only when there is no warm value yet or the existing one
            // is more than 30 s old. Otherwise this would overwrite fresh GPS
            // fixes every time a caller triggers warmup.
            val existing = _warmLocation.value
            if (existing == null || now - existing.timestampMs > 30_000L) {
                recordFreshFix(lastKnown)
            }
        }

        // Everything below runs later on the main thread, while the preload above runs on the
        // caller's thread.
        mainHandler.post {
            // Once set, keep-alive stays on until releaseKeepAlive or
            // stopWarmup clears it.
            keepAliveMode = keepAliveMode || keepAlive
            if (isListening) {
                if (keepAliveMode) {
                    // A keep-alive request during a timed session cancels the pending timeout, so
                    // listening continues.
                    stopRunnable?.let { mainHandler.removeCallbacks(it) }
                    stopRunnable = null
                }
                return@post
            }
            activeLocationManager = locationManager
            consecutiveGoodFixes = 0
            var registered = false
            try {
                // Fused and GPS can both be registered; the shared listener receives fixes from
                // both.
                if (Build.VERSION.SDK_INT >= 31 && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                    val request = LocationRequest.Builder(1_000L)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(500L)
                        .build()
                    locationManager.requestLocationUpdates(
                        LocationManager.FUSED_PROVIDER,
                        request,
                        appContext.mainExecutor,
                        listener
                    )
                    registered = true
                }
            } catch (_: Throwable) {
            }
            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1_000L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                    registered = true
                }
            } catch (_: Throwable) {
            }
            // If neither provider registered, no timeout is set and the next startWarmup tries
            // again.
            isListening = registered
            if (isListening && !keepAliveMode) {
                stopRunnable = Runnable { stopInternal() }
                mainHandler.postDelayed(stopRunnable!!, WARMUP_TIMEOUT_MS)
            }
        }
    }

    fun releaseKeepAlive() {
        mainHandler.post {
            keepAliveMode = false
            // Listening stops at once here; the 25 s timeout is not restarted.
            if (isListening) stopInternal()
        }
    }

    fun stopWarmup() {
        mainHandler.post {
            keepAliveMode = false
            stopInternal()
        }
    }

    /**
     * This must run on the main thread. It cancels any pending timeout and unregisters the
     * listener from every provider it was registered with, using a single removeUpdates call.
     */
    private fun stopInternal() {
        stopRunnable?.let { mainHandler.removeCallbacks(it) }
        stopRunnable = null
        if (isListening) {
            try {
                activeLocationManager?.removeUpdates(listener)
            } catch (_: Throwable) {
            }
            isListening = false
        }
        activeLocationManager = null
    }
}
