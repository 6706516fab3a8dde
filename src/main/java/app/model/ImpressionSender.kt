package app.model

import com.mirivan.Nami
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.response.IdResponse
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class ImpressionSender(val request: ImpressionRequest) {

    /**
     * A missing current device id is sent as an empty path segment rather than skipping the
     * request.
     */
    suspend operator fun invoke(f: FlowCollector<Response<IdResponse>>) {
        // TODO refactor to remore dependency on Nami static class
        val result = Nami.refs.apiService().postImpression(Nami.refs.appPlatformId, Nami.refs.deviceIdStore().currentDeviceId()?:"", impressionRequest = request)
        // The raw response is emitted whether or not it succeeded; status handling is left to the
        // collector.
        f.emit(result)
    }
}
