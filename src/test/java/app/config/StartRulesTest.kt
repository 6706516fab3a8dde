/*
 * Checks how the API base URL is chosen from settings strings, and that launching with a stored
 * config from another app id replaces the stored device id.
 */
package app.config

import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.api.model.AppConfig
import com.squareup.moshi.Moshi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class StartRulesTest : ExampleAppTestBase() {
    @Test
    fun settingsChooseTheApiHost() {
        val suffix = "sdk/v2/platform/"
        // A namiAPIHost= entry overrides the default host, and the path suffix follows its
        // trailing slash.
        assertEquals("http://127.0.0.1:9/$suffix", ApiHostResolver.resolveBaseUrl(listOf("x", "namiAPIHost=http://127.0.0.1:9/")))
        // useStagingAPI outranks an explicit host.
        assertEquals("https://app-staging.api-host.example/$suffix", ApiHostResolver.resolveBaseUrl(listOf("useStagingAPI", "namiAPIHost=http://h/")))
        assertEquals("https://app.api-host.example/$suffix", ApiHostResolver.resolveBaseUrl(listOf("other")))
        // Null settings pick the same default host as unrelated ones.
        assertEquals("https://app.api-host.example/$suffix", ApiHostResolver.resolveBaseUrl(null))
    }

    @Test
    fun aChangedAppPlatformIdClearsTheStoredSession() {
        val store = Nami.refs.settingsStore
        val otherConfig = Moshi.Builder().build().adapter(AppConfig::class.java)
            .fromJson(File("stubs/server/app_config.json").readText())!!.copy(id = "another-app")
        store.setAppConfig(otherConfig)
        store.setDeviceId("device-of-another-app")
        store.setApiVersion("v2")

        SdkTestSupport.launchApp()

        val device = SdkTestSupport.device()
        // The launch registers a fresh device and stores its id in place of the old one.
        assertNotEquals("device-of-another-app", device.id)
        assertEquals(device.id, store.deviceId)
    }
}
