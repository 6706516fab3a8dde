package app.nami.store

import app.metrics.store.TimeBoundary

/**
 * Holds one metric's labels and screen names together with its recorded engagements, as start and
 * end boundary pairs, plus volumes.
 */
internal data class EngageTimeGroup(
    val metricName: String,
    val developerLabels: String,
    val screenNames: List<String>,
    val engagements: List<Pair<TimeBoundary.Start, TimeBoundary.End>>,
    val volume: List<Long>

)
