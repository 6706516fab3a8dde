/*
 * Room row for one impression: its timestamp, metric name, developer labels and screen name.
 */
package app.metrics.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "impressions")
internal data class ImpressionEntity(
    @ColumnInfo(name = "timestamp") @JvmField val timestamp: Long,
    @ColumnInfo(name = "metric_name") @JvmField val metricName: String,
    @ColumnInfo(name = "developer_labels") @JvmField val developerLabels: String,
    @ColumnInfo(name = "screen_name") @JvmField val screenName: String,
    @PrimaryKey(autoGenerate = true) @JvmField val id: Int = 0
) {
    /**
     * Running count for this metric and labels, filled in by updateImpressionVolume before insert.
     */
    @ColumnInfo(name = "volume") @JvmField var volume: Long = 0L
}
