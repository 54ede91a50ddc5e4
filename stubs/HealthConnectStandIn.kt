// Stand-in for Health Connect, the device's health store, under Robolectric on SDK 35. connect-client
// 1.1.0 finds it as the "healthconnect" system service and talks to the framework's
// android.health.connect.HealthConnectManager; Robolectric has neither. A test registers both parts:
// @Config(shadows = [HealthConnectService::class, HealthConnectStore::class]).
// - HealthConnectService answers the service name with a HealthConnectManager.
// - HealthConnectStore keeps, for the test's application, the records put in through
//   HealthConnectClient.insertRecords, and answers readRecords with the records of the asked type whose
//   time (an interval record's start) lies in the asked range [start, end). One page, no origin filter.
// Read permissions are what the package info marks granted, as on a device: grant() does what the
// permission screen does on "allow", answerPermissionRequest() plays that screen for an activity's last
// request. Without the shadows the app finds no Health Connect.
package com.welmetro.stubs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class HealthConnectService : ShadowContextImpl() {
    @Implementation
    override fun getSystemService(name: String): Any? =
        if (name == "healthconnect") ReflectionHelpers.callConstructor(HealthConnectManager::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IHealthConnectService::class.java, null))
        else super.getSystemService(name)
}

@Implements(HealthConnectManager::class)
class HealthConnectStore {
    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor,
                      receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        records.forEach { it.metadata.setId(UUID.randomUUID().toString()) }
        synchronized(stores) { stored() += records }
        executor.execute { receiver.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // Only filter requests with an instant time range are read here. A request by record ids,
        // or one with a local-time range, fails this cast, though the framework manager accepts
        // both.
        val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
        val found = synchronized(stores) { stored().toList() }.filter { request.recordType.isInstance(it) }.filter {
            val t = if (it is IntervalRecord) it.startTime else (it as InstantRecord).time
            !t.isBefore(range.startTime) && t.isBefore(range.endTime)
        }.map { request.recordType.cast(it)!! }
        // Every match comes back in insertion order, as one page with no next-page token. The
        // framework pages its results and orders them by time.
        executor.execute { receiver.onResult(ReadRecordsResponse(found, -1)) }
    }

    companion object {
        private val stores = WeakHashMap<Application, MutableList<Record>>()
        private fun stored() = stores.getOrPut(RuntimeEnvironment.getApplication()) { ArrayList() }

        /** What the permission screen does on "allow": marks [perms] granted for the package. */
        fun grant(c: Context, perms: Collection<String>) {
            val info = shadowOf(c.packageManager).getInternalMutablePackageInfo(c.packageName)
            info.requestedPermissions!!.forEachIndexed { i, p ->
                if (p in perms) info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
            shadowOf(c.applicationContext as Application).grantPermissions(*perms.toTypedArray())
        }

        /** The permission screen: grants what [activity] last asked for when [allow], then answers it. */
        fun answerPermissionRequest(activity: Activity, allow: Boolean) {
            val asked = shadowOf(activity).lastRequestedPermission
            if (allow) grant(activity, asked.requestedPermissions.toList())
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { result })
        }
    }
}
