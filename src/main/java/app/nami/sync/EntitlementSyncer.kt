package app.nami.sync

import app.model.AppApiService
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.model.handleDeviceResponse
import com.mirivan.Nami
import com.mirivan.api.request.DevicePutEntitlementRequest
import com.mirivan.api.request.NamiEntitlementInfo
import com.mirivan.entitlement.NamiEntitlementSetter
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch

/**
 * Sends the client's [NamiEntitlementSetter] records to the Nami backend.
 *
 * Expiry dates are sent as ISO-8601 instant strings produced by
 * [Instant.toString].
 */
internal class EntitlementSyncer(
    private val appId:      String,
    private val namiService: AppApiService,
    private val deviceId:   String?
) {

    /**
     * Converts [setters] to backend DTOs and sends them to the backend on the
     * IO dispatcher. Returns immediately; no coroutine is exposed to the caller.
     *
     * If [deviceId] is `null`, no request is made.
     */
    fun syncEntitlements(setters: List<NamiEntitlementSetter>) {
        val serverEntitlementInfo = setters.map {
            NamiEntitlementInfo(
                expires       = it.expires?.time?.let { t -> Instant.ofEpochMilli(t).toString() },
                purchasedSkuPlatformId = it.referenceId,
                entitlementRefId = it.referenceId,
                platform      = it.platform.name
            )
        }

        // The setters are mapped before this check, so the mapping runs even when no request
        // follows.
        if (deviceId == null) return
        // A new scope is created on each call and never cancelled, so the request outlives the
        // caller and its failures never reach it.
        CoroutineScope( Dispatchers.IO ).launch {
            val handler = DeviceIdRepairFlow(
                ResponseMappingFlow(
                    flow {
                        val apiResponse = namiService.putDeviceEntitlements(
                            appId,
                            deviceId,
                            DevicePutEntitlementRequest(activeEntitlements = serverEntitlementInfo)
                        )
                        emit(apiResponse)
                    }
                ).catch( HttpErrorMapper() ),
                Nami.refs.sessionRefresher,
            )
            // single() expects exactly one emission; the flow above emits once per run.
            val data = handler.single()
            data.handleDeviceResponse()
        }
    }
}
