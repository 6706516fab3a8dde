/*
 * Checks that core actions and core content entries are stored as impressions and engage times in
 * the local database. It also checks that an empty label list is refused, and that moving the app
 * to the background posts the RFV data and closes the session on the server.
 */
package com.mirivan.ml

import android.os.Looper
import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class UsageTrackingTest : ExampleAppTestBase() {
    /**
     * Reads the table synchronously through runBlocking; a null result becomes an empty list.
     */
    private fun impressions() = runBlocking { Nami.refs.localStore.database.impressionDao().getAll().orEmpty() }
    private fun engageTimes() = runBlocking { Nami.refs.localStore.database.engageTimeDao().getAll().orEmpty() }

    @Test
    fun usageIsStoredAndSentWhenTheAppStops() {
        val app = SdkTestSupport.launchApp()
        MiriVanManager.coreAction("share")
        MiriVanManager.enterCoreContent(listOf("article", "sports"))
        MiriVanManager.exitCoreContent(listOf("article", "sports"))
        // Labels are stored as one JSON array string, so the pair is matched in that form.
        waitFor { impressions().any { it.metricName == "CoreUserAction" } && engageTimes().any { it.developerLabels == "[\"article\",\"sports\"]" } }
        val contentViews = impressions().filter { it.metricName == "CoreContent" }
        assertTrue(contentViews.any { it.developerLabels == "[\"article\",\"sports\"]" && it.screenName == "ExampleActivity" })

        // An empty label list is refused with a log line and records nothing.
        val before = impressions().size
        MiriVanManager.enterCoreContent(emptyList())
        MiriVanManager.exitCoreContent(emptyList())
        assertTrue(ShadowLog.getLogsForTag("NAMI").any { it.msg == "list of labels cannot be empty when entering coreContent" })
        assertEquals(before, impressions().size)

        // Going to the background sends the RFV data and closes the session on the server.
        app.pause().stop()
        // Runs the main Looper for a second so that work posted by the stop gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val device = SdkTestSupport.device()
        // The session is closed by a PUT on the server's session record.
        waitFor { device.rfvData.isNotEmpty() && device.sessions.any { it["method"] == "PUT" } }
        val rfvs = device.rfvData.single()["data"] as List<*>
        val metrics = rfvs.map { (it as Map<*, *>)["metric_name"] }
        assertTrue(metrics.containsAll(listOf("CoreUserAction", "CoreContent")))
        // Every entry carries this device's id and the production environment.
        assertTrue(rfvs.all { (it as Map<*, *>)["device_id"] == device.id && it["app_env"] == "production" })
    }
}
