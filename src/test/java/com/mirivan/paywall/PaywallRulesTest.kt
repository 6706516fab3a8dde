/*
 * Tests paywall rules that need no shown screen: the path taken before configure, smart-text
 * placeholders, campaign display rules, the order in which preparePaywall reports failures, and
 * which campaign paywall a raise picks. The first test relies on running before any other test in
 * this JVM configures the SDK, which NAME_ASCENDING gives it. The other tests parse the stub app
 * config once per instance and call the rule functions directly.
 */
package com.mirivan.paywall

import android.app.Application
import app.config.PaywallRaiser
import app.config.PaywallRaiser.findCampaignPaywall
import app.paywall.isDisplayAllowed
import billing.BillingManager
import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.Display
import com.mirivan.api.model.Limit
import com.mirivan.api.model.Rules
import com.mirivan.api.model.SKU
import com.mirivan.api.model.TimePeriod
import com.mirivan.example.ExampleActivity
import com.squareup.moshi.Moshi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// The test before configure runs first, while this test JVM has not configured the SDK yet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PaywallRulesTest : ExampleAppTestBase() {
    private val config = Moshi.Builder().build().adapter(AppConfig::class.java)
        .fromJson(File("stubs/server/app_config.json").readText())!!

    /**
     * Pairs a SKU model with a store detail from SdkTestSupport.sku; name defaults to the id.
     */
    private fun namiSku(id: String, price: String, micros: Long, period: String, name: String = id) =
        NamiSKU(SKU(emptyList(), id, name, id, NamiSKUType.SUBSCRIPTION, null, null, false), SdkTestSupport.sku(id, price, micros, period))

    @Test
    @Config(application = Application::class)
    fun aCallBeforeConfigureTakesTheNotInitializedPath() {
        // The plain Application set by @Config skips the example app's start, so the SDK is still
        // unconfigured.
        assertFalse(Nami.isInitialized())
        val app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        NamiPaywallManager.raisePaywall(app)
        assertTrue(ShadowLog.getLogsForTag("NAMI").any { it.msg == "SDK is not initialized. Please call Nami#Configure() first!" })
        var prepared: PreparePaywallResult? = null
        NamiPaywallManager.preparePaywallForDisplay { prepared = it }
        SdkTestSupport.waitFor { prepared != null }
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.SDK_NOT_INITIALIZED), prepared)
        assertFalse(NamiPaywallManager.canRaisePaywall())
    }

    @Test
    fun smartTextFillsPlaceholdersFromTheStoreDetails() {
        val monthly = namiSku("premium_monthly", "$4.99", 4_990_000, "P1M", "Monthly")
        val yearly = namiSku("premium_yearly", "$39.99", 39_990_000, "P2Y")
        assertEquals("$4.99 per month for Monthly", NamiPaywallManager.processSmartText("\${sku.price} per \${sku.period} for \${sku.name}", monthly))
        // For P2Y, duration is 2 years, periodNumber is 2 and durationSingular is 2 year; an
        // unknown key is left as written.
        assertEquals("2 years, 2, 2 year, \${sku.unknown}",
            NamiPaywallManager.processSmartText("\${sku.duration}, \${sku.periodNumber}, \${sku.durationSingular}, \${sku.unknown}", yearly))
        // In the list form the index is one-based, so sku.2 is the yearly SKU. An index past the
        // list is left as written, and the uppercase SKU prefix is accepted too.
        assertEquals("$39.99 then \${sku.3.price}, premium_monthly",
            NamiPaywallManager.processSmartText("\${sku.2.price} then \${sku.3.price}, \${SKU.1.title}", listOf(monthly, yearly)))
        // Null text yields null.
        assertEquals(null, NamiPaywallManager.processSmartText(null, monthly))
    }

    @Test
    fun campaignRulesAllowEveryNthCountWithinTheDismissLimit() {
        val now = 10_000_000L
        // Display every second count, at most twice per hour; times are in seconds, so the hour
        // reaches 3,600 units back from now.
        val rules = Rules(Display("sessions", "2"), Limit(TimePeriod.HOUR, "2"))
        assertFalse(rules.isDisplayAllowed(0, now, emptyList()))
        assertFalse(rules.isDisplayAllowed(3, now, emptyList()))
        // Counts 0 and 3 are refused and 4 is allowed, so display needs a positive multiple of 2.
        assertTrue(rules.isDisplayAllowed(4, now, emptyList()))
        // Two impressions in the last hour reach the limit; one older than an hour does not count.
        assertFalse(rules.isDisplayAllowed(4, now, listOf(now - 60, now - 3_600)))
        // At 3,601 seconds back the older impression falls outside the hour, which leaves one of
        // the two allowed.
        assertTrue(rules.isDisplayAllowed(4, now, listOf(now - 60, now - 3_601)))
        // No display rule never displays; a non-numeric or zero interval or a zero limit never stops it.
        assertFalse(Rules(null, null).isDisplayAllowed(4, now, emptyList()))
        assertTrue(Rules(Display("sessions", "any"), Limit(TimePeriod.HOUR, "0")).isDisplayAllowed(1, now, listOf(now - 1)))
        assertTrue(Rules(Display("sessions", "0"), null).isDisplayAllowed(1, now, emptyList()))
        assertFalse(Rules(Display(null, "1"), Limit(TimePeriod.HOUR, "1")).isDisplayAllowed(1, now, listOf(now - 1)))
    }

    @Test
    fun prepareReportsTheFirstFailingCheck() = runBlocking {
        assertTrue(Nami.isInitialized())
        // Only the config argument varies; the other arguments stay fixed for every call.
        suspend fun prepare(config: AppConfig?) = PaywallRaiser.preparePaywall(config, null, false, null, false)
        // Before billing connects, billing not available wins over missing data.
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.PLAY_BILLING_NOT_AVAILABLE), prepare(null))
        BillingManager.connect(Nami.refs.appContext)
        // Once billing is connected, a null config is the first failing check.
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.DATA_NOT_AVAILABLE), prepare(null))
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.NO_LIVE_CAMPAIGN), prepare(config.copy(campaigns = emptyList())))
        val lost = config.copy(campaigns = config.campaigns.map { it.copy(namiTriggeredPaywallId = null, userInitiatedPaywallId = "gone") })
        // A campaign that points to a paywall missing from the config counts as missing data.
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.DATA_NOT_AVAILABLE), prepare(lost))
        assertEquals(PreparePaywallResult.Success, prepare(config))
    }

    @Test
    fun campaignPaywallLookupPrefersTheRulesPaywallForRaisesByRules() {
        val campaign = config.campaigns.single().copy(namiTriggeredPaywallId = "paywall-2", userInitiatedPaywallId = "paywall-1")
        val both = config.copy(campaigns = listOf(campaign))
        with(PaywallRaiser) {
            // true asks for the paywall raised by rules and false for the one the user starts;
            // with no rules paywall, true falls back to the user paywall.
            assertEquals("paywall-2", both.findCampaignPaywall(true).first?.id)
            assertEquals("paywall-1", both.findCampaignPaywall(false).first?.id)
            assertEquals("paywall-1", both.copy(campaigns = listOf(campaign.copy(namiTriggeredPaywallId = null))).findCampaignPaywall(true).first?.id)
        }
    }
}
