/*
 * Room DAO for engage_times_volume, one running volume per metric name and developer-label pair.
 * insert creates a pair's row, update rewrites it, and findVolume reads it by both keys. Each
 * method takes a Continuation and returns Object, the Java form of suspend functions.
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
public interface EngageVolumeDao {
    @Insert
    @Nullable
    Object insert(@NotNull EngageTimeVolumeEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Update
    @Nullable
    Object update(@NotNull EngageTimeVolumeEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Query("\n        SELECT * From engage_times_volume \n        WHERE (metric_name=:metricName AND developer_labels=:developerLabels)\n        ")
    @Nullable
    Object findVolume(@NotNull String metricName, @NotNull String developerLabels, @NotNull Continuation<? super EngageTimeVolumeEntity> continuation);
}
