/*
 * Room DAO for individual impressions rows, each method written as the Java form of a suspend
 * function taking a Continuation and returning Object. Rows are written one at a time and read
 * back whole, as a count, or as bare timestamps.
 */
package app.metrics.store;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface ImpressionDao {
    @Insert
    @Nullable
    Object insert(@NotNull ImpressionEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * From impressions")
    @Nullable
    Object getAll(@NotNull Continuation<? super List<ImpressionEntity>> continuation);

    /**
     * Counts across every developer_labels value, unlike getTimestamps, which filters on both
     * keys.
     */
    @Query("SELECT COUNT(*) From impressions WHERE metric_name=:metricName")
    @Nullable
    Object countByMetric(@NotNull String metricName, @NotNull Continuation<? super Integer> continuation);

    @Query("\n        SELECT timestamp \n        From impressions\n        WHERE (metric_name=:metricName AND developer_labels=:developerLabels)\n        ")
    @Nullable
    Object getTimestamps(@NotNull String metricName, @NotNull String developerLabels, @NotNull Continuation<? super List<Long>> continuation);
}
