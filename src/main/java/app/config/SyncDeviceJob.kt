package app.config

import app.model.ApiSuccessResponse
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import com.mirivan.Nami
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Resets the device on the server and, on success, records the current client info hash as the
 * device hash.
 */
internal class SyncDeviceJob(
  private val repository: PaywallHandler,
  private val deviceId: String
) {
  /**
   * Sends one reset request and stores the current client info hash only when the mapped response is
   * a success.
   */
  suspend operator fun invoke() {
    val refresher = Nami.refs.sessionRefresher
    val apiFlow =
      ResponseMappingFlow(flow { emit(repository.namiService.resetDevice(repository.appId, deviceId)) })
        .catch(HttpErrorMapper())
    // single() requires the flow to emit exactly one item; zero or several items throw.
    val response = DeviceIdRepairFlow(apiFlow, refresher).single()
    // Any other mapped response leaves the stored device hash as it was.
    if (response is ApiSuccessResponse) {
      repository.prefs.setDeviceHash(repository.clientInfoHash)
    }
  }
}
