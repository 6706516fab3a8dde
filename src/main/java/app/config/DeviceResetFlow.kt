package app.config

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Flow body that issues one reset request for the configured app and device and emits its raw
 * response.
 */
internal class DeviceResetFlow(
    private val repository: PaywallHandler,
    private val deviceId: String
) : suspend (FlowCollector<Response<ResponseBody>>) -> Unit {
    /**
     * Each collection sends a fresh reset request; the response is emitted as it came, error
     * statuses included.
     */
    override suspend operator fun invoke(collector: FlowCollector<Response<ResponseBody>>) {
        val response = repository.namiService.resetDevice(repository.appId, deviceId)
        collector.emit(response)
    }
}
