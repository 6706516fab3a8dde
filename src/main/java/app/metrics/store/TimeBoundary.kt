/*
 * Wraps a timestamp as a start or an end, keeping them apart by type.
 */
package app.metrics.store

internal sealed class TimeBoundary {
    data class Start(val time: Long) : TimeBoundary()
    data class End(val time: Long) : TimeBoundary()
}
