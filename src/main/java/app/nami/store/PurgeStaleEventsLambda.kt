/*
 * Closes a pending engage-time builder at the current UTC second and writes the finished entity
 * through updateEngageTimeVolume, inside a Room transaction.
 */
package app.nami.store

import androidx.room.withTransaction
import app.metrics.store.updateEngageTimeVolume
import java.time.OffsetDateTime
import java.time.ZoneId

internal class PurgeStaleEventsLambda(
    private val event: RfvRecorder.EngageTimeEntityBuilder,
    private val store: RfvRecorder,
) {
    suspend operator fun invoke() {
        val endBoundary = OffsetDateTime.now(ZoneId.of("UTC"))
        // The end time is taken when invoke runs, not when the object is built.
        val finalEngagement = event.toEntity(endBoundary.toEpochSecond())
        store.database.withTransaction { store.database.updateEngageTimeVolume(finalEngagement) }
    }
}
