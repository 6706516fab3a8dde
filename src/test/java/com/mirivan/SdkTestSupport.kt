package com.mirivan

import android.os.Looper
import androidx.startup.InitializationProvider
import app.config.SessionTracker
import app.metrics.store.StateCache
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.SkuDetails
import com.mirivan.example.ExampleActivity
import com.mirivan.example.ExampleApplication
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.mirivan.stubs.ApiServerStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the SDK's tests share: the API server stand-in that the example app's "example.apiHost"
 * points at, the store's SKUs, and waiting while the SDK's work runs on its threads.
 */
object SdkTestSupport {
    /**
     * The property is set as the server starts, so anything reading it afterwards gets this
     * server's url.
     */
    val server: ApiServerStandIn by lazy {
        ApiServerStandIn().also { System.setProperty("example.apiHost", it.url) }
    }

    /** Starts the server before the example Application is created, and registers the SKUs. */
    fun start(bypassStore: Boolean = false): ApiServerStandIn {
        // SDK logs go to the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out
        // The server lives for the whole JVM, so it is cleared here to keep each class's checks to
        // its own traffic.
        server.devices.clear()
        server.requests.clear()
        // This is set on every start so a class that bypasses the store does not pass that on to
        // the next class.
        System.setProperty("example.bypassStore", bypassStore.toString())
        PlayStoreStandIn.reset()
        // There are exactly two SKUs, the count launchApp waits for.
        PlayStoreStandIn.register(sku("premium_monthly", "$4.99", 4_990_000, "P1M"))
        PlayStoreStandIn.register(sku("premium_yearly", "$39.99", 39_990_000, "P1Y"))
        return server
    }

    /**
     * Brings the example app to the foreground and waits for the SDK's start: device, session,
     * config and SKU details. ProcessLifecycleOwner starts through androidx.startup, which
     * Robolectric does not run by itself.
     */
    fun launchApp(): ActivityController<ExampleActivity> {
        // These are cleared so the wait below sees this launch's session, config and SKUs, not an
        // earlier test's.
        SessionTracker.currentSessionId = null
        StateCache.appConfig = null
        StateCache.skuById.clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // 2 matches the SKUs that start registers.
        waitFor { SessionTracker.currentSessionId != null && StateCache.appConfig != null && StateCache.skuById.size == 2 }
        return controller
    }

    /**
     * micros are the price times one million, e.g. 4_990_000 for $4.99.
     */
    fun sku(id: String, price: String, micros: Long, period: String) = SkuDetails(
        JSONObject().put("productId", id).put("type", "subs").put("title", id).put("price", price)
            .put("price_amount_micros", micros).put("price_currency_code", "USD")
            .put("subscriptionPeriod", period).put("description", "$id plan").toString()
    )

    /** Waits for the paywall that the campaign's rules raise at start, and takes its intent. */
    fun campaignPaywall(app: ExampleActivity): android.content.Intent {
        // peek leaves the intent in place; the next line takes it off the queue.
        waitFor { shadowOf(app).peekNextStartedActivityForResult() != null }
        return shadowOf(app).nextStartedActivityForResult.intent
    }

    /** The device this app's SDK created on the server. */
    fun device(): ApiServerStandIn.Device = server.devices.getValue(Nami.refs.settingsStore.deviceId!!)

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The check runs before each idle, so a condition that never holds fails soon after
            // timeoutMs.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets the SDK's background threads progress between looper runs.
            Thread.sleep(20)
        }
        // A final idle runs whatever the step that met the condition posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * A test of the example app with the SDK started against the API server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
abstract class ExampleAppTestBase {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // This runs once per class, before the first test's Application is created.
            SdkTestSupport.start()
        }
    }
}
