/*
 * Posts one session's start and end time as a single request and suspends until it is answered.
 * SessionRequestLambda builds the call from the service container, wrapped in the same response
 * mapping, HTTP error mapping and device-id repair chain used for impressions.
 */
package app.config

import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import com.mirivan.Nami
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.`catch`
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Sends the start and end time of the session [sessionId].
 */
internal class SessionEndSender(
    private val source: ServiceContainer,
    private val appPlatformId: String,
    private val sessionId: String,
    private val startTime: OffsetDateTime,
    private val endTime: OffsetDateTime,
) {
    /**
     * single() needs exactly one emission: it throws if the wrapped flow completes empty or emits
     * more than once, and the emitted value is discarded.
     */
    suspend fun execute() {
        val sessionRefresher = Nami.refs.sessionRefresher
        DeviceIdRepairFlow(
            ResponseMappingFlow(
                flow(
                    SessionRequestLambda(
                        services = source,
                        appPlatformId = appPlatformId,
                        sessionId = sessionId,
                        startTime = startTime,
                        endTime = endTime
                    )
                )
            ).catch(HttpErrorMapper()),
            sessionRefresher,
        ).single()
    }
}
