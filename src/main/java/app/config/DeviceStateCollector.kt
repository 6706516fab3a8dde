/*
 * Fetches device state for one device id: ResponseMappingFlow maps the DeviceFetchFlow output,
 * HttpErrorMapper handles upstream errors, and DeviceIdRepairFlow wraps the result with the
 * session refresher. The one value that single() demands is then passed to handleDeviceResponse.
 */
package app.config

import com.mirivan.Nami
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.model.handleDeviceResponse
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class DeviceStateCollector(
    private val handler: PaywallHandler,
    private val deviceId: String,
) {
    internal suspend fun collectDeviceState() {
        val postDevice = Nami.refs.sessionRefresher
        val config = DeviceIdRepairFlow(
            ResponseMappingFlow(flow(DeviceFetchFlow(handler, deviceId)))
                .catch(HttpErrorMapper()),
            postDevice,
        ).single()

        config.handleDeviceResponse()
    }

}
