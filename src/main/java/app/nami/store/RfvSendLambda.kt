/*
 * Sends recency and frequency data by flushing session engage times, building impression and
 * engage-time records, and posting both lists together in a single request.
 */
package app.nami.store

import app.metrics.store.TimeBoundary
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import com.mirivan.Nami
import com.mirivan.api.model.RfvData
import java.time.OffsetDateTime
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal suspend fun RfvRecorder.sendRfvs(
    now: OffsetDateTime,
    engageTimes: ImmutableList<OffsetDateTime>
) {
    // Flushing runs before either record list is built.
    flushSessionEngageTimes(now.toEpochSecond())

    val refs = namiRefs
    val appEnvironment = refs.getAppEnvironment()
    val settingsStore = refs.settingsStore

    val impressionRfvs = buildImpressionRfvs(settingsStore, appEnvironment, engageTimes)
    val engageTimeRfvs = buildEngageTimeRfvs(refs.settingsStore, appEnvironment, engageTimes)

    val sessionRefresher = Nami.refs.sessionRefresher

    // The post goes through response mapping, HttpErrorMapper catches HTTP errors, and
    // DeviceIdRepairFlow gets the session refresher; single() suspends until the flow completes
    // and throws unless exactly one value was emitted.
    DeviceIdRepairFlow(
        ResponseMappingFlow(
            flow {
                emit(
                    refs.namiService.postRfv(
                        refs.appPlatformId,
                        refs.settingsStore.deviceId ?: "",
                        RfvData(impressionRfvs + engageTimeRfvs)
                    )
                )
            }
        ).catch(HttpErrorMapper()),
        sessionRefresher
    ).single()
}
