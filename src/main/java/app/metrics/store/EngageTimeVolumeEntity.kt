/*
 * Room row with one running engage-time count for each pair of metric name and developer labels,
 * the pair being its key.
 */
package app.metrics.store

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "engage_times_volume", primaryKeys = ["metric_name", "developer_labels"])
internal data class EngageTimeVolumeEntity(
    @ColumnInfo(name = "metric_name") @JvmField val metricName: String,
    @ColumnInfo(name = "developer_labels") @JvmField val developerLabels: String,
    @ColumnInfo(name = "volume") @JvmField val volume: Long
)
