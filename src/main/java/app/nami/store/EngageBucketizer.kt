/*
 * Sums engagement durations into nine buckets, picked by how long ago each engagement started and
 * indexed by RetentionWindow ordinal.
 */
package app.nami.store

import app.addOffsetFrom
import app.metrics.store.TimeBoundary
import com.mirivan.ml.RetentionWindow

internal object EngageBucketizer {

    fun countEngageBuckets(
        now: Long,
        engageTimes: List<Pair<TimeBoundary.Start, TimeBoundary.End?>>
    ): List<Long> {
        var buckets = listOf(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)

        // Engagements starting at or after now are skipped.
        engageTimes
            .filter { (startBoundary, _) -> startBoundary.time < now }
            .forEach { timeBoundary ->
                val periodSinceEngage = now - timeBoundary.first.time
                // An engagement with no end counts as still running, so its duration runs up to
                // now.
                val endTime = timeBoundary.second?.time ?: now
                val totalTimeSpentEngaged = endTime - timeBoundary.first.time

                // The first window in declaration order whose seconds cover the age gets the
                // duration; an engagement older than every window is not counted.
                for (window in RetentionWindow.values()) {
                    if (periodSinceEngage <= window.seconds) {
                        buckets = addOffsetFrom(buckets, window.ordinal, totalTimeSpentEngaged)
                        break
                    }
                }
            }
        return buckets
    }
}
