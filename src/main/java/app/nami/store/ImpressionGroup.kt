package app.nami.store

/**
 * Holds one metric's labels and screen names with impression timestamps and volumes.
 */
data class ImpressionGroup(
    val metricName: String,
    val developerLabels: String,
    val screenNames: List<String>,
    val timeStamps: List<Long>,
    val volume: List<Long>
)
