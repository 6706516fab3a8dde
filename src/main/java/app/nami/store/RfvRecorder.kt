/*
 * Records screen impressions and engagement intervals in the local database, then turns the stored
 * rows into per-group recency, frequency and volume records. onCoreContent keeps an open entry per
 * developer label list from a Start event until the matching End, and the End writes both rows on
 * background coroutines. buildImpressionRfvs and buildEngageTimeRfvs read every stored row, group
 * the rows by metric name and serialized labels, and evaluate each group at every requested
 * timestamp. The two in-memory maps are shared by onCoreContent and flushSessionEngageTimes.
 */
package app.nami.store

import android.os.Handler
import android.os.Looper
import app.config.ServiceContainer
import app.metrics.store.EngageTimeEntity
import app.metrics.store.ImpressionEntity
import app.metrics.store.SessionStore
import app.metrics.store.TimeBoundary
import app.metrics.store.updateEngageTimeVolume
import app.metrics.store.updateImpressionVolume
import com.mirivan.api.model.Frequency
import com.mirivan.api.model.MetricKind
import com.mirivan.api.model.Recency
import com.mirivan.api.model.SingleRfv
import com.mirivan.api.request.ExternalIdentifier
import com.mirivan.ml.MlEventType
import com.mirivan.store.NamiDatabase
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Uses the container only for its Moshi instance, and the database receives every write and read.
 */
internal class RfvRecorder(
    val namiRefs: ServiceContainer,
    val database: NamiDatabase,
) {
    /**
     * Open impressions keyed by the raw label list; a second Start with an equal list replaces the
     * earlier entry, so only the latest start is saved.
     */
    private val impressionEntries = mutableMapOf<List<String>, ImpressionEntity>()
    /**
     * Open engagement starts with the same keying; flushSessionEngageTimes looks up
     * MlEventType.SESSION.eventNames as a key here.
     */
    val engageTimeBuilders = mutableMapOf<List<String>, EngageTimeEntityBuilder>()
    /**
     * Grows by one entry on each run of timestampTicker.
     */
    val impressionTimes = mutableListOf<OffsetDateTime>()

    /**
     * Holds an engagement's start data until its end second is known.
     */
    data class EngageTimeEntityBuilder(
        val startTime: Long,
        val metricName: String,
        val developerLabels: String,
        val screenName: String
    ) {
        // Wraps the two seconds as Start and End boundaries and fixes the final constructor
        // argument at 0.
        fun toEntity(endTime: Long): EngageTimeEntity {
            return EngageTimeEntity(
                startTime = TimeBoundary.Start(startTime),
                endTime = TimeBoundary.End(endTime),
                metricName = metricName,
                developerLabels = developerLabels,
                screenName = screenName,
                0
            )
        }
    }

    /**
     * The JSON string made here is what gets stored, and so it is also the grouping key when the
     * RFVs are built.
     */
    val devLabelAdapter: JsonAdapter<List<String>> =
        namiRefs.moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
            .nullSafe()
            .lenient()

    val handler = Handler(Looper.getMainLooper())
    /**
     * Once posted to the handler, this appends a timestamp and re-posts itself, repeating until it
     * is removed from the handler.
     */
    val timestampTicker = object: Runnable {
        override fun run() {
            impressionTimes.add(OffsetDateTime.now())
            // 1000 * 60 * 20 = 1,200,000 ms, so one tick every 20 minutes.
            handler.postDelayed(this, 1000 * 60 * 20)
        }
    }

    fun onCoreContent(coreContent: ScreenEvent) {
        when (coreContent) {
            is ScreenEvent.Start -> {
                val devLabels = coreContent.developerLabels
                val screenName = coreContent.screenName
                // Epoch seconds in UTC, shared by the impression and the engagement start, so both
                // rows begin at the same second.
                val timeNow = OffsetDateTime.now(ZoneId.of("UTC")).toEpochSecond()
                val devLabelsString = devLabelAdapter.toJson(devLabels)

                impressionEntries[devLabels] = ImpressionEntity(
                    timestamp = timeNow,
                    metricName = "CoreContent",
                    developerLabels = devLabelsString,
                    screenName = screenName
                )
                engageTimeBuilders[devLabels] = EngageTimeEntityBuilder(
                    startTime = timeNow,
                    metricName = "CoreContent",
                    developerLabels = devLabelsString,
                    screenName
                )
            }
            is ScreenEvent.End -> {
                val devLabels = coreContent.developerLabels
                // An End with no matching Start finds no entry and writes nothing.
                impressionEntries[devLabels]?.let { impre ->
                    saveImpression(impre)
                    impressionEntries.remove(devLabels)
                }
                engageTimeBuilders[devLabels]?.let { engage ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // The end second is read inside the coroutine, so it reflects when the IO
                        // work runs rather than when End arrived.
                        val endTime = OffsetDateTime.now(ZoneId.of("UTC")).toEpochSecond()
                        database.updateEngageTimeVolume(engage.toEntity(endTime))
                    }
                    // Safe to remove right after launching because the lambda has already captured
                    // the builder.
                    engageTimeBuilders.remove(devLabels)
                }
            }
        }
    }

    fun clearDatabase() {
        // Returns before the tables are cleared; the clearing runs later on the Default
        // dispatcher.
        CoroutineScope(Dispatchers.Default).launch {
            database.clearAllTables()
        }
    }

    /**
     * Fire-and-forget write; callers get no signal of completion or failure.
     */
    fun saveImpression(impression: ImpressionEntity) {
        CoroutineScope(Dispatchers.IO).launch {
            database.updateImpressionVolume(impression)
        }
    }

    /**
     * Unlike the End path, this writes in the caller's coroutine and removes the builder only
     * after the update returns.
     */
    suspend fun flushSessionEngageTimes(endTime: Long) {
        val key = MlEventType.SESSION.eventNames
        engageTimeBuilders[key]?.let {
            val entity = it.toEntity(endTime)
            database.updateEngageTimeVolume(entity)
            engageTimeBuilders.remove(key)
        }
    }

    suspend fun buildImpressionRfvs(
        sessionStore: SessionStore,
        namiEnv: String,
        timeStamps: List<OffsetDateTime>
    ): List<SingleRfv> {
        // A null result from the DAO becomes an empty list, which yields no RFVs.
        val impressionData = database.impressionDao().getAll().orEmpty()
        // Rows with identical metric and labels but different screens fall into one group.
        val dataEntitiesGrouped = impressionData.groupBy { Pair(it.metricName, it.developerLabels) }
        // toSet then toList removes duplicate screen names and keeps their first-seen order.
        val singleImpressionsRfv = dataEntitiesGrouped.map { (metricAndDevLabel, acts) ->
            ImpressionGroup(
                metricAndDevLabel.first,
                metricAndDevLabel.second,
                acts.map { it.screenName }.toSet().toList(),
                acts.map { it.timestamp },
                acts.map { it.volume }
            )
        }
        // Null when there is no external identifier, so the RFV then has no external ids.
        val externalIdsList = sessionStore.externalIdentifier?.let { listOf(ExternalIdentifier(it, null, "external_id")) }
        // A missing device id is sent as an empty one.
        val deviceId = sessionStore.deviceId ?: ""
        val devLabelAdapter = namiRefs.moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
            .nullSafe()
            .lenient()
        return singleImpressionsRfv.mapNotNull { singleImpression ->
            val recencyList = mutableListOf<Long>()
            val frequencyList = mutableListOf<List<Long>>()
            for (time in timeStamps) {
                val timeStampEpoch = time.toEpochSecond()
                // Searches in DAO order; e.g. stored times [100, 250] give recency 50 at 300, and
                // 0 at 100 because no earlier time exists.
                val prevSec = singleImpression.timeStamps.findLast { it < timeStampEpoch }
                val recencySeconds = when(prevSec) { null -> 0L; else -> timeStampEpoch - prevSec }
                // One bucket list per evaluated timestamp, computed from all of the group's times.
                val freq = ImpressionBucketizer.countImpressionBuckets(timeStampEpoch, singleImpression.timeStamps)
                recencyList.add(recencySeconds)
                frequencyList.add(freq)
            }
            val rfvTimeStamps = mutableListOf<String>()
            // Sorted copy so the last index before a timestamp marks the latest earlier
            // impression.
            val untimedDataPoints = singleImpression.timeStamps.sorted()
            val volumeList = mutableListOf<Long>()
            for (i in timeStamps) {
                rfvTimeStamps.add(i.toString())
                // E.g. sorted [100, 200, 300] at 250 gives index 1, and -1 when none is earlier,
                // which records 0.
                val idx = untimedDataPoints.indexOfLast { it < i.toEpochSecond() }
                volumeList.add(when(idx) { -1 -> 0L; else -> singleImpression.volume[idx] })
            }
            val recency = Recency(recencyList)
            val frequency = Frequency(frequencyList)
            // A stored JSON null yields an empty label list.
            val devLabels = devLabelAdapter.fromJson(singleImpression.developerLabels) ?: emptyList()
            SingleRfv(
                developerLabel = devLabels,
                metricName = singleImpression.metricName,
                screenNames = singleImpression.screenNames,
                timestamps = rfvTimeStamps,
                recency = recency,
                frequency = frequency,
                volume = volumeList,
                deviceId = deviceId,
                type = MetricKind.IMPRESSION,
                appEnvironment = namiEnv,
                externalIds = externalIdsList
            )
        }
    }

    suspend fun buildEngageTimeRfvs(
        sessionStore: SessionStore,
        namiEnv: String,
        timeStamps: List<OffsetDateTime>
    ): List<SingleRfv> {
        // Same grouping as for impressions, but each row keeps its start and end pair.
        val engageTimeData = database.engageTimeDao().getAll().orEmpty()
        val dataEntitiesGrouped = engageTimeData.groupBy { Pair(it.metricName, it.developerLabels) }
        val singleImpressionsRfv = dataEntitiesGrouped.map { (metricAndDevLabel, acts) ->
            EngageTimeGroup(
                metricAndDevLabel.first,
                metricAndDevLabel.second,
                acts.map { it.screenName }.toSet().toList(),
                acts.map { Pair(it.startTime, it.endTime) },
                acts.map { it.volume }
            )
        }
        val externalIdsList = sessionStore.externalIdentifier?.let { listOf(ExternalIdentifier(it, null, "external_id")) }
        val deviceId = sessionStore.deviceId ?: ""
        val devLabelAdapter = namiRefs.moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
            .nullSafe()
            .lenient()
        return singleImpressionsRfv.mapNotNull { group ->
            val recencyList = mutableListOf<Long>()
            val freqSumList = mutableListOf<List<Long>>()
            val freqAvgList = mutableListOf<List<Long>>()
            val volumeList = mutableListOf<Long>()
            for (time in timeStamps) {
                val timeEpoch = time.toEpochSecond()
                // Keeps only engagements whose end second is at or before the timestamp being
                // evaluated.
                val engages = group.engagements.filter { it.second!!.time <= timeEpoch }
                val lastEngage = engages.findLast { it.second != null }
                // E.g. kept ends 100 and 160 evaluated at 200 give recency 40, and no kept
                // engagement gives 0.
                val recency = if (engages.isNotEmpty() && lastEngage != null) {
                    timeEpoch - lastEngage.second!!.time
                } else {
                    0L
                }
                recencyList.add(recency)
                // Called twice so that sums and averages are separate lists.
                val sums = EngageBucketizer.countEngageBuckets(timeEpoch, engages)
                var avg = EngageBucketizer.countEngageBuckets(timeEpoch, engages)
                // Divides only when there are at least two engagements; e.g. buckets [120, 60]
                // over 3 engagements become [40, 20] by integer division.
                val div = if (engages.size > 1) engages.size else null
                if (div != null) {
                    avg = avg.map { it / div }
                }
                freqSumList.add(sums)
                freqAvgList.add(avg)
                // An engagement without an end only counts, up to the current timestamp, when it is the last one
                var volum = 0L
                engages.forEachIndexed { index, stamps ->
                    val closed = stamps.second?.let { volum += it.time - stamps.first.time }
                    if (closed == null && index == engages.lastIndex) {
                        volum += timeEpoch - stamps.first.time
                    }
                }
                volumeList.add(volum)
            }
            // Timestamps are sent as OffsetDateTime strings, in the same order as the recency and
            // volume lists.
            val rfvTimeStamps = timeStamps.map { it.toString() }
            val recency = Recency(recencyList)
            // The engagement frequency carries both the bucket sums and the averaged buckets.
            val frequency = Frequency(freqSumList, freqAvgList)
            val devLabels = devLabelAdapter.fromJson(group.developerLabels) ?: emptyList()
            SingleRfv(
                developerLabel = devLabels,
                metricName = group.metricName,
                screenNames = group.screenNames,
                timestamps = rfvTimeStamps,
                recency = recency,
                frequency = frequency,
                volume = volumeList,
                deviceId = deviceId,
                type = MetricKind.ENGAGE_TIME,
                appEnvironment = namiEnv,
                externalIds = externalIdsList
            )
        }
    }
}
