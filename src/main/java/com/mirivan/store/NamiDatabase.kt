/*
 * Declares the Room database for four metrics tables, covering impressions, impression volume,
 * engage time and engage time volume, each reached through its own DAO accessor. Room generates
 * the implementation.
 */
package com.mirivan.store

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.metrics.store.Converters
import app.metrics.store.EngageTimeDao
import app.metrics.store.EngageTimeEntity
import app.metrics.store.EngageTimeVolumeEntity
import app.metrics.store.EngageVolumeDao
import app.metrics.store.ImpressionDao
import app.metrics.store.ImpressionEntity
import app.metrics.store.ImpressionVolumeDao
import app.metrics.store.ImpressionVolumeEntity

/**
 * Changing the entity list or their fields requires raising this version, and Room then expects a
 * migration.
 */
@Database(
    entities = [
        ImpressionEntity::class,
        ImpressionVolumeEntity::class,
        EngageTimeEntity::class,
        EngageTimeVolumeEntity::class
    ],
    version = 2
)
/**
 * Converters supplies conversions for field types Room cannot store directly.
 */
@TypeConverters(Converters::class)
internal abstract class NamiDatabase : RoomDatabase() {
    abstract fun impressionDao(): ImpressionDao
    abstract fun impressionVolumeDao(): ImpressionVolumeDao
    abstract fun engageTimeDao(): EngageTimeDao
    abstract fun engageTimeVolumeDao(): EngageVolumeDao
}
