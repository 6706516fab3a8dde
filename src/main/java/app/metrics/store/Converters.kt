package app.metrics.store

import androidx.room.TypeConverter

/**
 * Room stores each time boundary as its epoch time; a NULL column reads back as null.
 */
internal class Converters {
    /**
     * Start and end each get their own pair, so Room can tell the two boundary types apart though
     * both columns hold a Long.
     */
    @TypeConverter
    fun startBoundaryToLong(boundary: TimeBoundary.Start?): Long? = boundary?.time

    @TypeConverter
    fun longToStartBoundary(time: Long?): TimeBoundary.Start? = time?.let { TimeBoundary.Start(it) }

    @TypeConverter
    fun endBoundaryToLong(boundary: TimeBoundary.End?): Long? = boundary?.time

    @TypeConverter
    fun longToEndBoundary(time: Long?): TimeBoundary.End? = time?.let { TimeBoundary.End(it) }
}
