/*
 * Posts one impression through the shared Nami service for the current app platform and stored
 * device id, then emits the raw Retrofit response.
 */
package app.model

import com.mirivan.Nami
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.response.IdResponse
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal class ImpressionSender(val request: ImpressionRequest) : suspend (FlowCollector<Response<IdResponse>>) -> Unit {

    /**
     * A missing stored device id is sent as an empty path segment.
     */
    override suspend operator fun invoke(f: FlowCollector<Response<IdResponse>>) {
        // TODO refactor to remore dependency on Nami static class
        val result = Nami.refs.namiService.postImpression(Nami.refs.appPlatformId, Nami.refs.settingsStore.deviceId?:"", impressionRequest = request)
        f.emit(result)
    }
}
