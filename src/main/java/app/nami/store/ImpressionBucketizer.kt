/*
 * Counts impressions into nine buckets by age, each indexed by RetentionWindow ordinal.
 */
package app.nami.store

import app.addOffsetFrom
import com.mirivan.ml.RetentionWindow

internal object ImpressionBucketizer {

    fun countImpressionBuckets(
        now: Long,
        impressionTimestamps: List<Long>
    ): List<Long> {
        var buckets = listOf(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)

        // Timestamps at or after now are skipped.
        impressionTimestamps
            .filter { it < now }
            .forEach { eventTimestamp ->
                val periodSinceEvent = now - eventTimestamp

                // Only the first window in declaration order whose seconds cover the age gets +1;
                // impressions older than every window are dropped.
                for (window in RetentionWindow.values()) {
                    if (periodSinceEvent <= window.seconds) {
                        buckets = addOffsetFrom(buckets, window.ordinal, 1)
                        break
                    }
                }
            }
        return buckets
    }
}
