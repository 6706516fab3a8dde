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
 * Requests a session id from the Nami backend using a freshly generated
 * random UUID and caches the result in [PrefsDao].
 */
internal class SessionRefresher(
    private val appId:     String,
    private val cacheTtl:  Int,
    private val namiService: AppApiService,
    private val prefsDao:  SessionStore,
    private val rfvManager: RfvRecorder
) {

    /**
     * Requests a new session id and, when one is returned, stores it in
     * [prefsDao] together with [cacheTtl].
     *
     * @param doReset When `true`, the stored session and the RFV database are
     *   cleared before the request is made.
     * @return The new session id, or `null` if the request did not succeed or
     *   no id could be read from the response.
     */
    suspend fun fetchSessionId(doReset: Boolean): String? {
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
                    val apiResponse = namiService.createDevice(appPlatformId = appId, deviceId = newId)
                    emit(apiResponse)
                }
            ).catch( HttpErrorMapper() ),
            null,
        ).single()

        // Anything other than ApiSuccessResponse, including errors mapped by HttpErrorMapper,
        // yields null and stores nothing.
        if (response is ApiSuccessResponse) {
            val sessionId: String? = response.parseAppConfigId()
            // The id and cacheTtl are written only together, and only when an id could be parsed.
            sessionId?.let {
                prefsDao.setAccountId(it)
                prefsDao.setCode(cacheTtl)
            }
            return sessionId
        } else {
            return null
        }
    }
}
