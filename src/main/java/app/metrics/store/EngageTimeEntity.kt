/*
 * Room row for one engagement period, with its start and end boundaries, metric name, developer
 * labels and screen name.
 */
package app.metrics.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "engage_times")
internal data class EngageTimeEntity(
    @ColumnInfo(name = "start_time") @JvmField val startTime: TimeBoundary.Start,
    @ColumnInfo(name = "end_time") @JvmField val endTime: TimeBoundary.End,
    @ColumnInfo(name = "metric_name") @JvmField val metricName: String,
    @ColumnInfo(name = "developer_labels") @JvmField val developerLabels: String,
    @ColumnInfo(name = "screen_name") @JvmField val screenName: String,
    @PrimaryKey(autoGenerate = true) @JvmField val id: Int
) {
    /**
     * Running count for this metric and labels, set by updateEngageTimeVolume before insert, so it
     * sits outside the constructor.
     */
    @ColumnInfo(name = "volume") @JvmField var volume: Long = 0L
}
