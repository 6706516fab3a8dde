/*
 * Wraps a flow of API responses so that each value passes through a collector that reacts to
 * errors before forwarding the value unchanged. A device id mismatch asks the SessionRefresher for
 * a new device id. Other errors that carry a message are logged at warn or debug level, depending
 * on their type. Each collect call builds a fresh inner collector around the downstream one.
 */
package app.model

import app.config.NamiLogger
import app.nami.sync.SessionRefresher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow decorator: on DEVICE_ID_MISMATCH, regenerate the device id, then forward the error as usual. */
internal class DeviceIdRepairFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<ApiResponse<Any>>,
    private val idProvider: SessionRefresher?,
) : Flow<ApiResponse<Any>> {

    private class DeviceIdRepairCollector(
        private val collector: FlowCollector<ApiResponse<Any>>,
        private val idProvider: SessionRefresher?,
    ) : FlowCollector<ApiResponse<Any>> {

        override suspend fun emit(value: ApiResponse<Any>) {
            // Always forward the value, whether or not it's the mismatch.
            if (value is ApiErrorResponse) {
                val type = value.type
                val msg = value.errorMessage
                // On a mismatch, the error message is not logged, and nothing is refreshed when
                // idProvider is null.
                if (type == ApiErrorType.DEVICE_ID_MISMATCH) {
                    NamiLogger.debug("Mismatch in appPlatformID & deviceId found! Re-creating deviceId")
                    idProvider?.fetchDeviceId(true)
                } else if (msg != null) {
                    // The listed types log at warn level, and any other type logs at debug level.
                    // An error with a null message is not logged.
                    when (type) {
                        ApiErrorType.NETWORK_ERROR,
                        ApiErrorType.SERVER_ERROR,
                        ApiErrorType.BAD_REQUEST,
                        ApiErrorType.FORBIDDEN,
                        ApiErrorType.REFS_UNAVAILABLE,
                        ApiErrorType.DATA_PROTECTION_PLISTS,
                        ApiErrorType.ELEMENT_NOT_FOUND_ERROR -> NamiLogger.warn(msg)
                        else -> NamiLogger.debug(msg)
                    }
                }
            }
            // This runs after the fetchDeviceId call returns, so downstream sees the mismatch
            // error only after the id refresh has been requested.
            collector.emit(value)
        }
    }

    override suspend fun collect(collector: FlowCollector<ApiResponse<Any>>) {
        upstream.collect(DeviceIdRepairCollector(collector, idProvider))
    }
}
