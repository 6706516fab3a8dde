/*
 * The count read and both writes run in one Room transaction, so they commit or fail together.
 */
package app.metrics.store

import androidx.room.withTransaction
import com.mirivan.store.NamiDatabase

// Stores the impression with its running volume and records that volume per metric and labels.
internal suspend fun NamiDatabase.updateImpressionVolume(
    impression: ImpressionEntity
): ImpressionVolumeDao = withTransaction {
    val db = impressionVolumeDao()
    val firstVolume = db.findVolume(impression.metricName, impression.developerLabels)
    // The first impression for a pair gets 1; a stored volume of 4 makes this one 5.
    val newVolume = if (firstVolume == null) 1L else firstVolume.volume + 1L
    impression.volume = newVolume
    impressionDao().insert(impression)

    // A new pair is inserted; an existing pair is updated by its key.
    if(firstVolume == null) {
        db.insert(ImpressionVolumeEntity(impression.metricName, impression.developerLabels, newVolume))
    } else {
        db.update(ImpressionVolumeEntity(firstVolume.metricName, firstVolume.developerLabels, newVolume))
    }

    db
}
