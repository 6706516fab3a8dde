/*
 * Updates an existing session with its start and end times, as a suspend function that can serve
 * as a flow builder block. Collecting it sends a single PUT through namiService and emits that raw
 * response, so callers can attach their own response mapping and error handling.
 */
package app.config

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.FlowCollector

/**
 * The session id and both timestamps are fixed at construction, so every collection sends the same
 * payload again.
 */
internal class SessionRequestLambda(
    private val services: ServiceContainer,
    private val appPlatformId: String,
    private val sessionId: String,
    private val startTime: OffsetDateTime,
    private val endTime: OffsetDateTime,
) : suspend (FlowCollector<Response<ResponseBody>>) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<Response<ResponseBody>>
    ) {
        val namiService =  services.namiService
        // A missing device id is sent as an empty string rather than aborting the request.
        val deviceId =  services.settingsStore.deviceId ?: ""

        // OffsetDateTime.toString yields ISO-8601 text with an offset, so the server receives both
        // times as strings.
        val requestPayload = JSONObject().apply {
            put("start_time", startTime.toString())
            put("end_time", endTime.toString())
        }

        // The JSON is sent as a plain-text body, not as application/json.
        val requestBody =
            requestPayload.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        collector.emit(namiService.putSession(appPlatformId, deviceId, sessionId, requestBody))
    }
}
