/*
 * Starts the example app under Robolectric and checks that the SDK start created the device,
 * loaded the config, posted a session, readied billing and sent the client headers on every
 * request. The second test raises the campaign paywall, runs NamiPaywallActivity from the intent
 * the app started, lays its window out at a fixed size and draws it into a PNG file.
 */
package com.mirivan.example

import app.config.SessionTracker
import app.metrics.store.StateCache
import billing.BillingManager
import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import com.mirivan.R
import com.mirivan.paywall.NamiPaywallActivity
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiPaywallView
import java.io.File
import org.robolectric.Robolectric

/**
 * Runs the example app under Robolectric against the API server stand-in and prints what the SDK
 * did at start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleAppTest : ExampleAppTestBase() {
    @Test
    fun appStartRunsTheSdkStart() {
        val server = SdkTestSupport.server
        // Configuration has already happened before any activity starts.
        assertTrue(Nami.isInitialized())
        SdkTestSupport.launchApp()

        val device = SdkTestSupport.device()
        println("Device created on the server: ${device.id}")
        println("App config loaded: ${StateCache.appConfig?.id}, paywalls ${StateCache.appConfig?.paywalls?.map { it.id }}")
        println("Session posted: ${device.sessions.single()["id"]}")
        println("Play Billing ready: ${BillingManager.billingClient.isReady}, SKUs ${StateCache.skuById.keys}")

        assertEquals(device.id, Nami.refs.settingsStore.deviceId)
        // The session the server holds is the one SessionTracker is running.
        assertEquals(SessionTracker.currentSessionId, device.sessions.single()["id"])
        assertEquals("app-platform-example", Nami.refs.settingsStore.getAppConfig()?.id)
        assertTrue(BillingManager.isBillingReady())
        // The settings list's extended client info goes with every request.
        assertTrue(server.requests.all { it.headers["extended-client"] == "example" && it.headers["extended-client-version"] == "1.0" })
    }

    @Test
    fun theConfigsPaywallShowsAndIsSavedAsAScreenshot() {
        val app = SdkTestSupport.launchApp().get()
        SdkTestSupport.campaignPaywall(app)
        NamiPaywallManager.raisePaywall(app)
        // raisePaywall starts the activity for a result; Robolectric only records the intent, so
        // the test builds the activity from it.
        val intent = shadowOf(app).nextStartedActivityForResult.intent
        val paywall = Robolectric.buildActivity(NamiPaywallActivity::class.java, intent).setup().visible().get()
        val screen = paywall.window.decorView
        // Measured and laid out by hand to exactly 1080 by 1920 so that the drawn view matches the
        // bitmap below.
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        screen.layout(0, 0, 1080, 1920)
        val view = paywall.findViewById<NamiPaywallView>(R.id.paywall_view).binding
        // Each child of skuParent is one SKU Button, and their texts are the priced labels.
        val skus = (0 until view.skuParent.childCount).map { (view.skuParent.getChildAt(it) as Button).text }
        println("Paywall shows: ${view.paywallHeader.text} / ${view.paywallBody.text} / SKUs $skus / ${view.closeButton.text}")
        assertEquals(listOf("$4.99 / month", "$39.99 / year"), skus.map { it.toString() })

        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/paywall.png")
        // Written as a PNG at full quality to target/paywall.png under the working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Paywall screenshot saved: ${file.absolutePath}")
    }
}
