/*
 * Parses the stub app config with a Moshi built like the SDK's and checks its campaign, paywall,
 * SKU, entitlement, style and citation fields. It also checks that writing the config and reading
 * it back gives an equal config. A second test checks which fields take defaults when absent, and
 * which absence or null makes parsing throw JsonDataException.
 */
package com.mirivan.api.model

import com.mirivan.customer.CustomerJourneyState
import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppConfigParsingTest {
    // Built the way ServiceContainer builds the SDK's Moshi.
    private val moshi = Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter()).build()

    @Test
    fun configParsesThroughTheSdkAdapters() {
        val config = moshi.adapter(AppConfig::class.java)
            .fromJson(File("stubs/server/app_config.json").readText())!!

        // single() also asserts that the stub holds exactly one campaign.
        val campaign = config.campaigns.single()
        assertEquals("paywall-1", campaign.namiTriggeredPaywallId)
        assertEquals("sessions", campaign.rules.display?.entity)
        // display.entity stays a plain string, while limit.entity parses to the TimePeriod enum.
        assertEquals(TimePeriod.DAY, campaign.rules.limit?.entity)

        val paywall = config.paywalls.first()
        assertEquals(listOf(PaywallRole.CREATOR, PaywallRole.LINKED), config.paywalls.map { it.paywallType })
        assertEquals(listOf("premium_monthly", "premium_yearly"), paywall.skus.map { it.skuRefId })
        assertEquals(NamiSKUType.SUBSCRIPTION, paywall.skus[0].namiSkuType)
        assertTrue(paywall.displayOptions.useBottomOverlay)
        assertEquals(listOf("premium", "premium_plus"), config.entitlements.map { it.referenceId })
        assertEquals(paywall.styleId, config.paywallStyles.single().id)
        assertEquals("Terms of Use", config.legalCitations.single().tosText)

        // What is written back reads back equal, as the prefs cache relies on.
        val adapter = moshi.adapter(AppConfig::class.java)
        // Equality needs every field to survive the round trip, dates included.
        assertEquals(config, adapter.fromJson(adapter.toJson(config)))
    }

    @Test
    fun absentDefaultsAndOptionalFieldsAreFilledAndRequiredOnesRefused() {
        val config = moshi.adapter(AppConfig::class.java).fromJson(
            """{"id":"a","marketplace_app_id":"m","default_language":"en",
               "default_language_humanized":"English","selected_language":"en","campaigns":[],
               "paywalls":[],"entitlements":[],"paywall_styles":[],"legal_citations":[]}"""
        )!!
        // An absent capabilities key becomes an empty list, not null.
        assertEquals(emptyList<String>(), config.capabilities)

        val rules = moshi.adapter(Rules::class.java).fromJson("{}")!!
        assertNull(rules.display)
        assertNull(rules.limit)
        // An entity alone is not enough to build a Limit.
        assertThrows(JsonDataException::class.java) {
            moshi.adapter(Limit::class.java).fromJson("""{"entity":"day"}""")
        }
        assertThrows(JsonDataException::class.java) {
            // A Campaign with null rules and nothing else besides its id is refused.
            moshi.adapter(Campaign::class.java).fromJson("""{"id":"c","rules":null}""")
        }

        val journey = moshi.adapter(CustomerJourneyState::class.java).fromJson(
            """{"former_subscriber":true,"in_grace_period":false,"in_trial_period":true,
               "in_intro_offer_period":false}"""
        )!!
        assertTrue(journey.inTrialPeriod)
        // The three later flags default to false when absent, while the first four must be
        // present.
        assertFalse(journey.isCancelled)
        assertThrows(JsonDataException::class.java) {
            moshi.adapter(CustomerJourneyState::class.java).fromJson("""{"former_subscriber":true}""")
        }
    }
}
