/*
 * Opens an app session: it records the start time, posts the session to the API and, once the
 * response succeeds, starts local engagement tracking. Its fields are shared mutable state that
 * other code reads for the current session.
 */
package app.config

import app.metrics.store.ImpressionEntity
import app.model.ApiSuccessResponse
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.model.parseAppConfigId
import app.nami.store.RfvRecorder
import com.mirivan.Nami
import com.mirivan.ml.MlEventType
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

internal object SessionTracker {

    var currentSessionId: String? = null
    var sessionStartTime: OffsetDateTime? = null
    var sessionCount: Int = 0

    /**
     * The steps are: stamp the UTC start, bump the persisted counter, post through a flow that
     * maps responses and HTTP errors and repairs a bad device id, then record the session only if
     * the response succeeds and carries an id.
     */
    suspend fun startSession(screenName: String) {
        val startTime = OffsetDateTime.now(ZoneId.of("UTC"))

        val refs = Nami.refs
        // sessionCount keeps whatever value the store returns, so it follows the persisted
        // counter.
        sessionCount = refs.settingsStore.getAndIncrementSessionCounter()
        // This must be assigned before the flow is collected, because the request payload reads
        // this shared field, not the local startTime.
        sessionStartTime = startTime

        val sessionRefresher = refs.sessionRefresher
        val sessionFlow = flow {
            NamiLogger.debug("Posting session...")
            val namiService = refs.namiService
            val appPlatformId = refs.appPlatformId
            val deviceId = refs.settingsStore.deviceId ?: ""
            // A new random UUID is sent on every collection, including a retry by
            // DeviceIdRepairFlow.
            val sessionId = UUID.randomUUID().toString()

            val requestPayload = JSONObject().apply {
                put("start_time", sessionStartTime.toString())
            }

            val requestBody =
                requestPayload.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            emit(namiService.postSession(appPlatformId, deviceId, sessionId, requestBody))
        }
        val createRes = DeviceIdRepairFlow(
            ResponseMappingFlow(sessionFlow).catch(HttpErrorMapper()), sessionRefresher
        )
        // single() throws if the flow completes with no value or with more than one.
        val createApiResponse = createRes.single() // the flow emits exactly one value
        if (createApiResponse is ApiSuccessResponse) {
            // On failure, or when no id can be parsed, nothing is recorded and currentSessionId
            // keeps its earlier value.
            val payload = createApiResponse.parseAppConfigId()
            if (payload != null) {
                val rfvRecorder = Nami.refs.localStore
                rfvRecorder.impressionTimes.add(startTime)

                val projectLabel = MlEventType.SESSION.eventNames
                val timeSeconds = startTime.toEpochSecond()
                val developerLabels = rfvRecorder.devLabelAdapter.toJson(projectLabel)
                val category = MlEventType.SESSION.category
                // The builder is keyed by the session event names, so each new session replaces
                // any pending builder under that key.
                rfvRecorder.engageTimeBuilders[projectLabel] = RfvRecorder.EngageTimeEntityBuilder(
                    timeSeconds, category, developerLabels, screenName
                )
                val impression = ImpressionEntity(timeSeconds, category, developerLabels, screenName)
                rfvRecorder.saveImpression(impression)
                // 20 minutes
                rfvRecorder.handler.postDelayed(
                    rfvRecorder.timestampTicker, 1200000L
                )

                // The stored session id is the one parsed from the response, not the UUID sent in
                // the request.
                currentSessionId = payload
            }
        }

    }
}
