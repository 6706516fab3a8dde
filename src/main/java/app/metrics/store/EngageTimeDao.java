/*
 * Room DAO for engage_times rows, written as the Java form of suspend functions: each method takes
 * a Continuation and returns Object, either the result or a suspension marker.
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
public interface EngageTimeDao {
    @Insert
    @Nullable
    Object insert(@NotNull EngageTimeEntity entity, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * From engage_times")
    @Nullable
    Object getAll(@NotNull Continuation<? super List<EngageTimeEntity>> continuation);
}
