/*
 * Flow body that fetches one device record for the configured app and device id and emits the raw
 * string response to its collector.
 */
package app.config

import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal class DeviceFetchFlow(
    private val repository: PaywallHandler,
    private val deviceId: String
) : suspend (FlowCollector<Response<String>>) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Response<String>>) {
        val response = repository.namiService.getDevice(repository.appId, deviceId)
        collector.emit(response)
    }
}
