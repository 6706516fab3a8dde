/*
 * Sends the cached external identifier to the device endpoint and keeps the session store in step
 * with the outcome. The public method returns early when nothing new needs sending, then passes a
 * request object to the private method. That method wraps the PUT call in a one-value flow,
 * collects its single result, and on error clears the identifier from cache and session, or on
 * success stores it and processes the device response.
 */
package app.model

import app.config.NamiLogger
import app.metrics.store.SessionStore
import app.metrics.store.StateCache
import com.mirivan.Nami
import com.mirivan.api.request.DevicePutRequest
import com.mirivan.api.request.ExternalIdentifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal object ExternalIdentifierSaver {
    internal suspend fun saveExternalIdentifier(
        appDecryptedConfigId: String,
        sessionRepo: SessionStore,
        deviceApi: AppApiService,
        `पहचान`: String
    ) {
        val externalIdentifier = StateCache.identifierPair?.first ?: return
        val currentExternalIdentifier = sessionRepo.externalIdentifier
        // Skips the request when the session already holds this identifier, so repeated calls with
        // the same value send nothing.
        if (currentExternalIdentifier != null && currentExternalIdentifier == externalIdentifier) return
        val externalIdentifierPair = StateCache.identifierPair ?: return
        val externalIdentifierVO = ExternalIdentifier(
            externalIdentifierPair.first,
            externalIdentifierPair.second.value,
            "external_id"
        )
        // The parameter `पहचान` is passed on unchanged as the token for the PUT call.
        saveExternalIdentifierInternal(
            appDecryptedConfigId = appDecryptedConfigId,
            sessionRepo = sessionRepo,
            deviceApi = deviceApi,
            externalIdentifierVO = externalIdentifierVO,
            externalIdentifier = externalIdentifierPair.first,
            token = `पहचान`
        )
    }

    private suspend fun saveExternalIdentifierInternal(
        appDecryptedConfigId: String,
        sessionRepo: SessionStore,
        deviceApi: AppApiService,
        externalIdentifierVO: ExternalIdentifier,
        externalIdentifier: String,
        token: String,
    ) {
        // Any exception from putDevice or from the mapping is turned into an ApiErrorResponse
        // carrying the exception message, so the inner flow emits one value even on failure.
        val saveExternalIdentifierApiResponse: Flow<ApiResponse<Any>> = DeviceIdRepairFlow(
            ResponseMappingFlow(flow {
                val saveExternalIdentifierResponse = deviceApi.putDevice(
                    appDecryptedConfigId,
                    token,
                    DevicePutRequest(listOf(externalIdentifierVO))
                )
                emit(saveExternalIdentifierResponse)
            }).catch { error -> emit(ApiErrorResponse(error.message)) },
            Nami.refs.sessionRefresher
        )
        // single() throws unless the flow emits exactly one value.
        val saveExternalIdentifierResult = saveExternalIdentifierApiResponse.single()
        NamiLogger.debug("Attempting to save external identifier!")
        when (saveExternalIdentifierResult) {
            is ApiErrorResponse -> {
                NamiLogger.error("Error occurred while saving external identifier. Please make sure that the value is correct according to type")
                // Clearing both the cached pair and the stored identifier makes the next call
                // return at the first check until a new pair is cached.
                StateCache.identifierPair = null
                sessionRepo.clearExternalIdentifier()
            }

            is ApiSuccessResponse -> {
                sessionRepo.setExternalIdentifier(externalIdentifier)
                saveExternalIdentifierResult.handleDeviceResponse()
            }

            else -> {}
        }
    }
}
