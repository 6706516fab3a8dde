package app.metrics.store

import androidx.room.withTransaction
import com.mirivan.store.NamiDatabase

// Stores the engage time with its running volume and records that volume per metric and labels.
internal suspend fun NamiDatabase.updateEngageTimeVolume(
    engageTime: EngageTimeEntity
): EngageVolumeDao = withTransaction {
    val db = engageTimeVolumeDao()
    val firstVolume = db.findVolume(engageTime.metricName, engageTime.developerLabels)
    // The first entry for a pair gets 1; each later one gets the stored count plus one, for
    // example 4 becomes 5.
    val newVolume = if (firstVolume == null) 1L else firstVolume.volume + 1L
    engageTime.volume = newVolume
    engageTimeDao().insert(engageTime)

    // A missing row is inserted, an existing one updated, so the key is never inserted twice.
    if(firstVolume == null) {
        db.insert(EngageTimeVolumeEntity(engageTime.metricName, engageTime.developerLabels, newVolume))
    } else {
        db.update(EngageTimeVolumeEntity(firstVolume.metricName, firstVolume.developerLabels, newVolume))
    }

    db
}
