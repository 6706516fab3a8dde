/*
 * Room DAO for impressions_volume, one running volume per metric name and developer-label pair.
 * insert creates a pair's row, update rewrites it, and findVolume reads it by both keys together.
 * Each method takes a Continuation and returns Object, the Java form of a suspend function.
 */
package app.metrics.store;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface ImpressionVolumeDao {
    @Insert
    @Nullable
    Object insert(@NotNull ImpressionVolumeEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Update
    @Nullable
    Object update(@NotNull ImpressionVolumeEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * From impressions_volume WHERE (metric_name=:metricName AND developer_labels=:developerLabels)")
    @Nullable
    Object findVolume(@NotNull String metricName, @NotNull String developerLabels, @NotNull Continuation<? super ImpressionVolumeEntity> continuation);
}
