package com.mirivan.example

import app.config.SessionTracker
import app.metrics.store.StateCache
import billing.BillingManager
import com.mirivan.Nami
import com.mirivan.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric against the API server stand-in and prints what the SDK
 * did at start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleAppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            SdkTestSupport.start()
        }
    }

    @Test
    fun appStartRunsTheSdkStart() {
        val server = SdkTestSupport.server
        assertTrue(Nami.isInitialized())
        SdkTestSupport.launchApp()

        val device = server.devices.values.single()
        println("Device created on the server: ${device.id}")
        println("App config loaded: ${StateCache.appConfig?.id}, paywalls ${StateCache.appConfig?.paywalls?.map { it.id }}")
        println("Session posted: ${device.sessions.single()["id"]}")
        println("Play Billing ready: ${BillingManager.billingClient.isReady}, SKUs ${StateCache.skuById.keys}")

        assertEquals(device.id, Nami.refs.settingsStore.accountId)
        assertEquals(SessionTracker.currentSessionId, device.sessions.single()["id"])
        assertEquals("app-platform-example", Nami.refs.settingsStore.getAppConfig()?.id)
        assertTrue(BillingManager.isBillingReady())
        // The settings list's extended client info goes with every request.
        assertTrue(server.requestHeaders.all { it["extended-client"] == "example" && it["extended-client-version"] == "1.0" })
    }
}
