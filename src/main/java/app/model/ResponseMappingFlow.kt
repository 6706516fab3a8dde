/*
 * Adapts a flow of Retrofit responses into a flow of ApiResponse values, emitting one mapped value
 * for each upstream response. A success with a body becomes ApiSuccessResponse, and a success with
 * no body or a 204 becomes ApiEmpty. Failures are classified from the error body into an
 * ApiErrorResponse.
 */
package app.model

import app.config.NamiLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class ResponseMappingFlow<T : Any>(private val upstream: Flow<Response<T>>) : Flow<ApiResponse<T>> {
    override suspend fun collect(collector: FlowCollector<ApiResponse<T>>) {
        upstream.collect { value ->
            val emitValue: ApiResponse<T> = if (value.isSuccessful) {
                val theBody = value.body()
                if (theBody == null || value.code() == 204) ApiEmpty() else ApiSuccessResponse(theBody)
            } else {
                // The raw error body is kept for JSON parsing, while error falls back to the HTTP
                // message when the body is empty.
                val responseErr = value.errorBody()?.string() ?: ""
                val error =
                    responseErr.ifEmpty { value.message() ?: "unknown error" }
                if (value.code() == 404) NamiLogger.debug("Unrecoverable error found. Nami SDK behavior might not be correct during this session")
                // A 400 whose error text holds a device_platform key is classified as
                // DEVICE_ID_MISMATCH before any other parsing.
                if (value.code() == 400 && ApiResponse.platformKeyCheck.hasDevicePlatform(error)) ApiErrorResponse(
                    error,
                    ApiErrorType.DEVICE_ID_MISMATCH
                )
                else try {
                    // Expects a JSON body with "message" and "code"; a code that matches no
                    // ApiErrorType.code becomes UNKNOWN_ERROR.
                    JSONObject(responseErr).run {
                        ApiErrorResponse(
                            getString("message"),
                            ApiErrorType.values().find { it.code == getString("code") }
                                ?: ApiErrorType.UNKNOWN_ERROR
                        )
                    }
                } catch (e: JSONException) {
                    // Reached when the body is empty, is not JSON, or has no "message" or "code",
                    // giving a null message and UNKNOWN_ERROR.
                    ApiErrorResponse()
                }
            }
            collector.emit(emitValue)
        }
    }
}
