/*
 * Checks the usage metrics: how impression times and engagement spans are counted into nine age
 * windows, how impression and engagement rows are written to the Room database, and that leaving
 * the app uploads the session's data to the server once.
 */
package app.nami.store

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.metrics.store.ImpressionEntity
import app.metrics.store.TimeBoundary
import app.metrics.store.updateImpressionVolume
import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.internal.ExitDetectService
import com.mirivan.internal.NamiApplicationLifecycle
import com.mirivan.ml.MiriVanManager
import org.robolectric.Robolectric
import com.mirivan.store.NamiDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageRulesTest : ExampleAppTestBase() {
    /**
     * A fixed clock keeps window edges exact; the bucket functions take it as their now.
     */
    private val now = 10_000_000L

    @Test
    fun impressionsFallInTheFirstWindowThatCoversTheirAge() {
        // The inputs sit 3_600, 3_601, 86_400, 7_776_000 and 7_776_001 before now, at now and 5
        // after. The counts add up to four, so three of the seven land in no window.
        val buckets = ImpressionBucketizer.countImpressionBuckets(
            now,
            listOf(now - 3_600, now - 3_601, now - 86_400, now - 7_776_000, now - 7_776_001, now, now + 5)
        )
        // One hour, three hours, one day and ninety days get one each; older and future ones none.
        assertEquals(listOf(1L, 1L, 0L, 1L, 0L, 0L, 0L, 0L, 1L), buckets)
    }

    @Test
    fun engagementsAddTheirDurationAndAnOpenOneRunsUntilNow() {
        // First window: 60 from the closed span plus 200 from the open span, measured to now,
        // gives 260. The span that started 20_000 earlier adds its 1_000 to the third window, and
        // the span starting at now adds nothing.
        val buckets = EngageBucketizer.countEngageBuckets(
            now,
            listOf(
                TimeBoundary.Start(now - 100) to TimeBoundary.End(now - 40),
                TimeBoundary.Start(now - 200) to null,
                TimeBoundary.Start(now - 20_000) to TimeBoundary.End(now - 19_000),
                TimeBoundary.Start(now) to TimeBoundary.End(now + 10)
            )
        )
        assertEquals(listOf(260L, 0L, 1_000L, 0L, 0L, 0L, 0L, 0L, 0L), buckets)
    }

    @Test
    fun volumesCountPerMetricAndLabelsAndStaleEngagementsAreClosed() = runBlocking {
        // The in-memory database starts empty on each run.
        val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), NamiDatabase::class.java)
            .allowMainThreadQueries().build()
        repeat(2) { database.updateImpressionVolume(ImpressionEntity(now, "CoreContent", "[\"a\"]", "Main")) }
        database.updateImpressionVolume(ImpressionEntity(now, "CoreContent", "[\"b\"]", "Main"))
        // Each stored row carries the running count for its metric and labels: the second "a" row
        // reads 2, while "b" starts at 1.
        assertEquals(listOf(1L, 2L, 1L), database.impressionDao().getAll()!!.map { it.volume })
        assertEquals(2L, database.impressionVolumeDao().findVolume("CoreContent", "[\"a\"]")?.volume)

        val recorder = RfvRecorder(Nami.refs, database)
        // A builder stamped at now is handed to the purge step, which leaves exactly one
        // engagement row, starting at that time with volume 1.
        PurgeStaleEventsLambda(RfvRecorder.EngageTimeEntityBuilder(now, "CoreContent", "[\"a\"]", "Main"), recorder)()
        val closed = database.engageTimeDao().getAll()!!.single()
        assertEquals(now, closed.startTime.time)
        assertEquals(1L, closed.volume)
        database.close()
    }

    @Test
    fun removingTheTaskSendsTheSession() {
        SdkTestSupport.launchApp()
        MiriVanManager.coreAction("share")
        Robolectric.buildService(ExitDetectService::class.java).create().get().onTaskRemoved(null)
        val device = SdkTestSupport.device()
        waitFor { device.rfvData.isNotEmpty() && device.sessions.any { it["method"] == "PUT" } }
    }

    @Test
    fun aSecondStopSendsNothingMore() {
        SdkTestSupport.launchApp()
        val lifecycle = NamiApplicationLifecycle(Nami.refs)
        val owner = ProcessLifecycleOwner.get()
        lifecycle.onStop(owner)
        lifecycle.onStop(owner)
        val device = SdkTestSupport.device()
        waitFor { device.rfvData.isNotEmpty() }
        // The pause gives a second upload time to arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(1, device.rfvData.size)
    }
}
