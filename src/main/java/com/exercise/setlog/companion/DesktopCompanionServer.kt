/*
 * Serves read-only workout data to a desktop browser over HTTP. start binds the port and runs a
 * thread that accepts sockets, handing each one to serve on the IO scope. serve parses the request
 * line, headers and query; respond then checks the token, the method and the path and returns a
 * status with a JSON object. The handlers query the repository on every request and shape rows
 * with sessionJson, runJson and routineJson. Pairing lives in AppPreferences, which authorize both
 * reads and writes. stop closes the socket, waits for the accept thread and cancels the scope.
 */
package com.exercise.setlog.companion

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.domain.SetLogImportCodec
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The HTTP server the phone runs for the desktop companion: a plain ServerSocket on [port], one
 * IO coroutine per connection, GET only, JSON answers. Each request carries [token] (query
 * `token=` or `Authorization: Bearer`) or a token of a browser paired earlier; using the current
 * token pairs the browser, so it stays trusted after the token changes until revoked.
 * With [tailscaleOnly], only tailnet and loopback peers are served.
 */
class DesktopCompanionServer(
    private val repository: WorkoutRepository,
    private val preferences: AppPreferences,
    private val port: Int,
    private val token: String,
    private val tailscaleOnly: Boolean = false,
) {
    /**
     * SupervisorJob keeps one failed connection coroutine from cancelling its siblings; stop
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both this and acceptThread are null before start and after stop.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null

    /** Binds the port (throws if it is taken) and starts accepting connections. */
    fun start() {
        val socket = ServerSocket().apply {
            reuseAddress = true
            // A failed bind closes the socket before rethrowing, so a port clash leaves nothing
            // open and start throws to its caller.
            runCatching { bind(InetSocketAddress(port)) }.onFailure { close() }.getOrThrow()
        }
        serverSocket = socket
        acceptThread = thread(name = "DesktopCompanionServer") {
            while (true) {
                // accept throws once stop closes the socket. getOrNull turns that into null and
                // the loop ends, which is what lets stop's join return.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // use closes the client socket whatever serve does. runCatching swallows serve's
                // exceptions, read timeouts included, so such a connection simply closes.
                scope.launch { client.use { runCatching { serve(it) } } }
            }
        }
    }

    fun stop() {
        // Closing first is what makes the blocked accept() throw; joining before this would wait
        // forever.
        runCatching { serverSocket?.close() }
        // The port is only released once the accepting thread has left accept().
        acceptThread?.join()
        serverSocket = null
        acceptThread = null
        scope.cancel()
    }

    /** One URL per IPv4 address of this machine's interfaces that are up; tailnet ones only with [tailscaleOnly]. */
    fun endpoints(): List<DesktopCompanionEndpoint> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nif -> nif.inetAddresses.toList().filterIsInstance<Inet4Address>().map { nif to it } }
            .filter { (_, address) -> !tailscaleOnly || isTailnetAddress(address) }
            .map { (nif, address) ->
                val label = when {
                    // The tailnet check comes before the interface-name checks, so a tailnet
                    // address is labelled Tailscale whatever its interface is called.
                    isTailnetAddress(address) -> "Tailscale"
                    nif.name.startsWith("wlan") -> "Wi-Fi"
                    else -> nif.displayName ?: nif.name
                }
                // Each URL carries the current token. Opening it from the desktop both
                // authenticates the request and, through authorize, stores that token as trusted.
                DesktopCompanionEndpoint(label, "http://${address.hostAddress}:$port/?token=$token")
            }

    private suspend fun serve(client: Socket) {
        // A read that waits longer than 15 s throws. The caller's runCatching swallows it, and the
        // connection ends without an answer.
        client.soTimeout = 15_000
        // A peer outside the tailnet gets no reply at all; the socket is just closed by use in
        // start.
        if (tailscaleOnly && !client.inetAddress.isLoopbackAddress && !isTailnetAddress(client.inetAddress)) return
        val reader = client.getInputStream().bufferedReader(Charsets.UTF_8)
        // The request line is split on spaces, e.g. "GET /api/runs?q=park HTTP/1.1" gives method,
        // target and version. An empty stream returns without a reply.
        val parts = (reader.readLine() ?: return).split(' ')
        // Headers are read up to the blank line or the end of the stream. Names are lower-cased,
        // lines without a colon are dropped, and a repeated name keeps its last value.
        val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // A request line that has only a method falls back to "/", which answers with the
        // overview.
        val target = parts.getOrElse(1) { "/" }
        // Pairs without '=' are skipped, and a repeated key keeps its last value. A malformed
        // percent escape throws here, outside respond's try, so the connection closes with no
        // reply.
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // A query token wins over the header. The "Bearer " prefix is removed case-sensitively, so
        // a differently spelled scheme is compared with its prefix still in place.
        val presented = query["token"] ?: headers["authorization"]?.removePrefix("Bearer ")?.trim()
        // Routing compares the path without its query string.
        val (status, body) = respond(parts[0], target.substringBefore('?'), query, presented)
        // Content-Length counts UTF-8 bytes rather than characters, so bodies with non-ASCII names
        // are sized right.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // Every status that respond returns has an entry in REASONS. Connection: close matches the
        // socket being closed after this single response.
        val head = "HTTP/1.1 $status ${REASONS[status]}\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
        client.getOutputStream().apply {
            write(head.toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    private suspend fun respond(
        method: String,
        path: String,
        query: Map<String, String>,
        presented: String?,
    ): Pair<Int, JsonObject> {
        // Authorization is checked before the method, so an unauthenticated POST gets 401 rather
        // than 405.
        if (!authorize(presented)) return 401 to errorJson("unauthorized")
        if (method != "GET") return 405 to errorJson("method not allowed")
        return try {
            when (path) {
                "/", "/api/overview" -> 200 to handleOverview()
                "/api/prompt" -> 200 to handlePrompt()
                "/api/sessions" -> 200 to filterSessions(query)
                "/api/runs" -> 200 to filterRuns(query)
                else -> 404 to errorJson("not found")
            }
        } catch (e: DateTimeException) {
            // An unparsable from or to date throws DateTimeParseException, which is a
            // DateTimeException, and so becomes 400.
            400 to errorJson(e.message ?: "bad date")
        } catch (e: Exception) {
            // Any other failure, such as a repository error, becomes 500 carrying the exception
            // message, or the class name when there is none.
            500 to errorJson(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun authorize(presented: String?): Boolean {
        // A missing or blank token is refused before preferences are read.
        if (presented.isNullOrBlank()) return false
        val trusted = preferences.trustedCompanionTokens.value
        // Presenting the current token stores it as trusted, but only the first time. After the
        // service restarts with a new token, browsers holding this one keep access.
        if (presented == token && presented !in trusted) preferences.addTrustedCompanionToken(presented)
        // A token passes when it is the current one or was stored by an earlier request.
        return presented == token || presented in trusted
    }

    /** Recent sessions and runs (newest first), routines by sortOrder, gyms and the row counts. */
    private suspend fun handleOverview(): JsonObject {
        // All sessions and runs are loaded and sorted. RECENT_LIMIT trims the lists afterwards,
        // while counts use the full sizes.
        val sessions = repository.exportAllSessionsWithDetails()
        val runs = repository.getAllRunRecords()
        val routines = repository.getRoutinesWithItems()
        val gyms = repository.getAllLocations()
        val counts = CompanionDbCounts(
            workouts = sessions.size,
            runs = runs.size,
            sets = repository.getAllSets().size,
            routines = routines.size,
            exercises = repository.getAllExercises().size,
            gyms = gyms.size,
        )
        return buildJsonObject {
            put("sessions", JsonArray(sessions.sortedWith(OverviewSessionsNewestFirstComparator())
                .take(RECENT_LIMIT).map(::sessionJson)))
            put("runs", JsonArray(runs.sortedWith(OverviewRunsNewestFirstComparator())
                .take(RECENT_LIMIT).map(::runJson)))
            put("routines", JsonArray(routines.sortedWith(RoutinesBySortOrderComparator()).map(::routineJson)))
            put("gyms", JsonArray(gyms.map { gym -> buildJsonObject { put("id", gym.id); put("name", gym.name) } }))
            // encodeDefaults makes every count field appear in the JSON, even one equal to its
            // default.
            put("counts", Json { encodeDefaults = true }.encodeToJsonElement(CompanionDbCounts.serializer(), counts))
        }
    }

    /** The LLM import prompt, with exercises ranked by how often they were logged. */
    private suspend fun handlePrompt(): JsonObject {
        // Stats are fetched without a current location, and the comparator looks them up by
        // exercise id.
        val usage = repository.getExerciseUsageStats(currentLocationId = null)
        // sortedWith is stable, so exercises with equal usage keep the order the repository
        // returned.
        val ranked = repository.getAllExercises()
            .sortedWith(ExercisesMostUsedFirstComparator<ExerciseEntity>(usage))
            .map { it.name }
        val gyms = repository.getAllLocations().map { it.name }
        return buildJsonObject {
            put("prompt", SetLogImportCodec.buildLlmImportPrompt(ranked, gyms))
            put("exercises", JsonArray(ranked.map { JsonPrimitive(it) }))
        }
    }

    /** Sessions started in from..to (ISO dates, both inclusive) whose gym, routine or exercises contain q. */
    private suspend fun filterSessions(query: Map<String, String>): JsonObject {
        val range = dateRange(query)
        // q is trimmed and lower-cased; a missing or empty q matches every session in the date
        // range.
        val text = query["q"]?.trim()?.lowercase().orEmpty()
        val sessions = repository.exportAllSessionsWithDetails()
            .filter { it.session.startedAt in range }
            .filter { details ->
                val words = listOf(details.session.locationNameSnapshot, details.session.routineNameSnapshot) +
                    details.exercises.map { it.exercise.name }
                // Matching is a case-insensitive substring search over the gym snapshot, the
                // routine snapshot and the exercise names, e.g. q=bench matches "Incline Bench
                // Press".
                text.isEmpty() || words.any { it.lowercase().contains(text) }
            }
            .sortedWith(SessionsNewestFirstComparator())
        return buildJsonObject {
            // total counts every match before limit trims the returned list.
            put("total", sessions.size)
            put("sessions", JsonArray(sessions.take(limit(query)).map(::sessionJson)))
        }
    }

    /** Runs started in from..to whose title or notes contain q. */
    private suspend fun filterRuns(query: Map<String, String>): JsonObject {
        val range = dateRange(query)
        val text = query["q"]?.trim()?.lowercase().orEmpty()
        val runs = repository.getAllRunRecords()
            .filter { it.startedAt in range }
            .filter { text.isEmpty() || it.title.lowercase().contains(text) || it.notes.lowercase().contains(text) }
            .sortedWith(RunsNewestFirstComparator())
        return buildJsonObject {
            put("total", runs.size)
            put("runs", JsonArray(runs.take(limit(query)).map(::runJson)))
        }
    }

    private fun dateRange(query: Map<String, String>): LongRange {
        val zone = ZoneId.systemDefault()
        // from starts at local midnight of its day. A missing bound leaves that end of the range
        // open.
        val from = query["from"]?.let { LocalDate.parse(it).atStartOfDay(zone).toInstant().toEpochMilli() } ?: Long.MIN_VALUE
        // to ends one millisecond before the next local midnight, so its whole day is included. If
        // from falls after to, the range is empty and nothing matches.
        val to = query["to"]?.let { LocalDate.parse(it).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1 } ?: Long.MAX_VALUE
        return from..to
    }

    /**
     * A negative limit becomes 0, which returns only total; a missing or non-numeric limit returns
     * every match.
     */
    private fun limit(query: Map<String, String>): Int = query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: Int.MAX_VALUE

    private fun sessionJson(details: WorkoutSessionWithDetails): JsonObject = buildJsonObject {
        put("id", details.session.id)
        put("startedAt", details.session.startedAt)
        put("finishedAt", details.session.finishedAt)
        put("gym", details.session.locationNameSnapshot)
        put("routine", details.session.routineNameSnapshot)
        // orderedExercises and orderedSets decide the array order. The weight sent is the
        // calibrated effectiveWeightLbs, not the raw one.
        put("exercises", JsonArray(details.orderedExercises.map { entry ->
            buildJsonObject {
                put("name", entry.exercise.name)
                put("type", entry.exercise.type.name)
                put("machineName", entry.sessionExercise.machineName)
                put("note", entry.sessionExercise.sessionNote)
                put("sets", JsonArray(entry.orderedSets.map { set ->
                    buildJsonObject {
                        put("weightLbs", set.effectiveWeightLbs)
                        put("reps", set.reps)
                        put("distanceMiles", set.distanceMiles)
                        put("durationSeconds", set.durationSeconds)
                        put("note", set.note)
                    }
                }))
            }
        }))
    }

    private fun runJson(run: RunRecordEntity): JsonObject = buildJsonObject {
        put("id", run.id)
        put("title", run.title)
        put("startedAt", run.startedAt)
        put("finishedAt", run.finishedAt)
        put("isOutdoor", run.isOutdoor)
        put("distanceMiles", run.distanceMiles)
        put("movingDurationSeconds", run.movingDurationSeconds)
        put("elevationGainFeet", run.elevationGainFeet)
        put("avgHeartRateBpm", run.avgHeartRateBpm)
        put("maxHeartRateBpm", run.maxHeartRateBpm)
        put("calories", run.calories)
        put("source", run.source)
        put("notes", run.notes)
    }

    private fun routineJson(routine: RoutineWithItems): JsonObject = buildJsonObject {
        put("id", routine.routine.id)
        put("name", routine.routine.name)
        put("kind", routine.routine.kind)
        put("sortOrder", routine.routine.sortOrder)
        put("targetPerWeek", routine.routine.targetPerWeek)
        put("itemCount", routine.items.size)
    }

    private fun errorJson(message: String): JsonObject = buildJsonObject { put("error", message) }

    companion object {
        /**
         * The maximum number of sessions and of runs in the overview; counts are not limited by
         * it.
         */
        private const val RECENT_LIMIT = 10
        private val REASONS = mapOf(
            200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found",
            405 to "Method Not Allowed", 500 to "Internal Server Error",
        )
        private val TAILNET_V6_PREFIX = byteArrayOf(0xfd.toByte(), 0x7a, 0x11, 0x5c, 0xa1.toByte(), 0xe0.toByte())

        /** Tailscale hands out 100.64.0.0/10 and fd7a:115c:a1e0::/48. */
        fun isTailnetAddress(address: InetAddress): Boolean {
            // Compared byte by byte. An IPv4 address with first byte 100 matches when (second byte
            // and 0xC0) == 64, which holds only for second bytes 64 through 127: 128 gives 128 and
            // 63 gives 0. An IPv6 address must share its first six bytes with TAILNET_V6_PREFIX.
            val bytes = address.address
            return when (address) {
                is Inet4Address -> (bytes[0].toInt() and 0xFF) == 100 && (bytes[1].toInt() and 0xC0) == 64
                is Inet6Address -> bytes.copyOf(6).contentEquals(TAILNET_V6_PREFIX)
                else -> false
            }
        }
    }
}
