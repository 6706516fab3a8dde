package app.nami.sync

import app.metrics.store.SessionStore
import app.model.ApiSuccessResponse
import app.model.AppApiService
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.model.parseAppConfigId
import app.nami.store.RfvRecorder
import java.util.UUID
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Registers a new device id with the Nami backend using a freshly generated
 * random UUID and stores the result in [SessionStore].
 */
internal class SessionRefresher(
    private val appPlatformId: String,
    private val clientInfoHash: Int,
    private val namiService: AppApiService,
    private val prefsDao:  SessionStore,
    private val rfvManager: RfvRecorder
) {

    /**
     * Registers a new device id and, when one is returned, stores it in
     * [prefsDao] together with [clientInfoHash].
     *
     * @param doReset When `true`, the stored preferences and the RFV database are
     *   cleared before the request is made.
     * @return The new device id, or `null` if the request did not succeed or
     *   no id could be read from the response.
     */
    suspend fun fetchDeviceId(doReset: Boolean): String? {
        // Clearing happens before the request, so a failed request still leaves no stored session
        // or RFV data behind.
        if (doReset) {
            prefsDao.clearSession()
            rfvManager.clearDatabase()
        }

        // The repair wrapper gets null here because this class is itself the session refresher
        // that other calls pass in.
        val response = DeviceIdRepairFlow(
            ResponseMappingFlow(
                flow {
                    // A new random id is generated on every call, so each call registers a
                    // different device with the backend.
                    val newId = UUID.randomUUID().toString()
                    val apiResponse = namiService.createDevice(appPlatformId = appPlatformId, deviceId = newId)
                    emit(apiResponse)
                }
            ).catch( HttpErrorMapper() ),
            null,
        ).single()

        // Anything other than ApiSuccessResponse, including errors mapped by HttpErrorMapper,
        // yields null and stores nothing.
        if (response is ApiSuccessResponse) {
            val deviceId: String? = response.parseAppConfigId()
            // The id and clientInfoHash are written only together, and only when an id could be parsed.
            deviceId?.let {
                prefsDao.setDeviceId(it)
                prefsDao.setDeviceHash(clientInfoHash)
            }
            return deviceId
        } else {
            return null
        }
    }
}
