/*
 * Stand-in for the Health Connect system service ("healthconnect"), the host program this machine
 * lacks. Under Robolectric (SDK 34 and up) install() publishes it through ShadowServiceManager, so
 * the platform's android.health.connect.HealthConnectManager and connect-client's
 * HealthConnectClient run unchanged on top of it. Records are kept in memory, stamped with an id
 * and the caller's package; it serves the calls the app makes: insert, read by type and time range
 * (start inclusive, end exclusive) or by id, delete by id or by type and time range, and the
 * aggregate DISTANCE_TOTAL over a time range. The total takes each distance record overlapping the
 * range at the fraction of its duration inside it, and counts overlapping time once: where records
 * overlap, the earlier-inserted record's share stands and the overlapping part of later ones is
 * dropped. Any other call of the service fails. Compiled with the tests (stubs/src, build-helper
 * add-test-source).
 */
package com.exercise.setlog.stubs

import android.content.AttributionSource
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.RecordIdFilter
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.DeleteUsingFiltersRequestParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IEmptyResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.units.Length
import android.health.connect.internal.datatypes.DistanceRecordInternal
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper
import android.health.connect.internal.datatypes.utils.RecordMapper
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectStandIn {
    private const val SERVICE = "healthconnect"
    private val records = mutableListOf<RecordInternal<*>>()

    private val service = Proxy.newProxyInstance(
        IHealthConnectService::class.java.classLoader,
        arrayOf(IHealthConnectService::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "insertRecords" -> insert(args[0] as AttributionSource, args[1] as RecordsParcel, args[2] as IInsertRecordsResponseCallback)
            "readRecords" -> read(args[1] as ReadRecordsRequestParcel, args[2] as IReadRecordsResponseCallback)
            "aggregateRecords" -> aggregate(args[1] as AggregateDataRequestParcel, args[2] as IAggregateRecordsResponseCallback)
            "deleteUsingFilters" -> delete(null, args[1] as DeleteUsingFiltersRequestParcel, args[2] as IEmptyResponseCallback)
            "deleteUsingFiltersForSelf" ->
                delete((args[0] as AttributionSource).packageName, args[1] as DeleteUsingFiltersRequestParcel, args[2] as IEmptyResponseCallback)
            "asBinder" -> null
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "HealthConnectStandIn"
            else -> throw UnsupportedOperationException("Health Connect stand-in does not serve ${method.name}")
        }
    } as IHealthConnectService

    /** Publishes an empty store as the system service. */
    fun install() {
        synchronized(records) { records.clear() }
        ShadowServiceManager.addBinderService(SERVICE, IHealthConnectService::class.java, service)
        ShadowServiceManager.setServiceAvailability(SERVICE, true)
    }

    /** Takes the service away again (Health Connect unavailable). */
    fun uninstall() {
        ShadowServiceManager.setServiceAvailability(SERVICE, false)
        synchronized(records) { records.clear() }
    }

    private fun insert(source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
        val now = System.currentTimeMillis()
        val ids = synchronized(records) {
            parcel.records.map { record ->
                record.setUuid(UUID.randomUUID()).setPackageName(source.packageName).setLastModifiedTime(now)
                records += record
                record.uuid.toString()
            }
        }
        callback.onResult(InsertRecordsResponseParcel(ids))
    }

    private fun read(request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val ids = request.recordIdFiltersParcel?.recordIdFilters
        val found = synchronized(records) {
            records.filter { r ->
                if (ids != null) ids.any { it.matches(r) }
                else r.recordType == request.recordType && timeOf(r) >= request.startTime && timeOf(r) < request.endTime
            }
        }.sortedBy { timeOf(it) }.let { if (request.isAscending) it else it.reversed() }
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(found), -1L))
    }

    private fun aggregate(request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
        val id = request.aggregateIds.single()
        check(AggregationTypeIdMapper.getInstance().getAggregationTypeFor(id) == DistanceRecord.DISTANCE_TOTAL) {
            "Health Connect stand-in aggregates only DISTANCE_TOTAL"
        }
        var meters = 0.0
        val used = mutableListOf<DistanceRecordInternal>()
        val counted = mutableListOf<Pair<Long, Long>>() // disjoint spans already counted, in the range
        synchronized(records) { records.filterIsInstance<DistanceRecordInternal>() }.forEach { r ->
            var spans = listOf(maxOf(r.startTimeInMillis, request.startTime) to minOf(r.endTimeInMillis, request.endTime))
                .filter { it.first < it.second }
            for ((from, to) in counted) {
                spans = spans.flatMap { (s, e) -> listOf(s to minOf(e, from), maxOf(s, to) to e) }.filter { it.first < it.second }
            }
            if (spans.isEmpty()) return@forEach
            meters += r.distance * spans.sumOf { it.second - it.first } / (r.endTimeInMillis - r.startTimeInMillis)
            counted += spans
            used += r
        }
        val result = if (used.isEmpty()) null else AggregateResult(Length.fromMeters(meters)).setDataOrigins(used.mapNotNull { it.packageName })
        callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(mapOf(id to result)))))
    }

    private fun delete(ownPackage: String?, request: DeleteUsingFiltersRequestParcel, callback: IEmptyResponseCallback) {
        val ids = if (request.usesIdFilters()) request.recordIdFiltersParcel.recordIdFilters else null
        val types = request.recordTypeFilters
        synchronized(records) {
            records.removeAll { r ->
                (ownPackage == null || r.packageName == ownPackage) &&
                    if (ids != null) ids.any { it.matches(r) }
                    else (types.isEmpty() || r.recordType in types) && timeOf(r) >= request.startTime && timeOf(r) < request.endTime
            }
        }
        callback.onResult()
    }

    private fun RecordIdFilter.matches(r: RecordInternal<*>) =
        RecordMapper.getInstance().getRecordType(recordType) == r.recordType && id == r.uuid.toString()

    private fun timeOf(r: RecordInternal<*>): Long = when (r) {
        is IntervalRecordInternal<*> -> r.startTimeInMillis
        is InstantRecordInternal<*> -> r.timeInMillis
        else -> r.lastModifiedTime
    }
}
