/*
 * Checks NamiEntitlementManager rules against the app's stores: when a purchase counts as expired,
 * how the last entitlement change is replayed to a late listener, how a device response drops
 * stored entitlements past their cache time along with their purchases, and when the next
 * validation is scheduled. Each test writes state straight into Nami.refs stores or StateCache,
 * makes one call, and reads back the stores or the main Looper's queue.
 */
package com.mirivan.entitlement

import android.os.Looper
import android.os.SystemClock
import app.metrics.store.StateCache
import app.model.ApiSuccessResponse
import app.model.handleDeviceResponse
import com.mirivan.Nami
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.api.model.AppConfig
import com.mirivan.api.response.ActiveEntitlement
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.Moshi
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EntitlementRulesTest : ExampleAppTestBase() {
    /**
     * Fixed once per test instance, so every relative date in a test is measured from the same
     * moment.
     */
    private val now = System.currentTimeMillis()

    private fun purchase(sku: String, expires: Date?, order: String? = null) =
        NamiPurchase(expires = expires, purchaseSource = NamiPurchaseSource.EXTERNAL, skuId = sku, transactionIdentifier = order, localizedDescription = null)

    @Test
    fun expiryAndTheOneTimeReplayToALateListener() {
        assertTrue(NamiEntitlementManager.isExpired(purchase("s", Date(now - 1_000))))
        assertFalse(NamiEntitlementManager.isExpired(purchase("s", Date(now + 60_000))))
        // A purchase with no expiry date is never expired.
        assertFalse(NamiEntitlementManager.isExpired(purchase("s", null)))

        val pending = listOf(NamiEntitlement(name = "Premium", namiId = "e1", referenceId = "premium"))
        // Stands for a change that fired before any listener was registered.
        NamiEntitlementManager.lastEntitlementChangeListenerData = pending
        val first = mutableListOf<List<NamiEntitlement>>()
        val second = mutableListOf<List<NamiEntitlement>>()
        NamiEntitlementManager.registerEntitlementChangeListener { first.add(it) }
        NamiEntitlementManager.registerEntitlementChangeListener { second.add(it) }
        assertEquals(listOf(pending), first)
        // The pending data reaches only the first listener and is then used up, so the second
        // listener gets nothing.
        assertEquals(emptyList<List<NamiEntitlement>>(), second)
    }

    @Test
    fun storedEntitlementsCountOnlyWithinTheirCacheTime() {
        val store = Nami.refs.settingsStore
        val fresh = ActiveEntitlement("Premium", null, "premium", "premium_monthly")
        val stale = ActiveEntitlement("Premium Plus", null, "premium_plus", "premium_yearly")
        store.setEntitlements(setOf(fresh, stale))
        // premium was stored one minute ago and premium_plus five minutes ago. The device answer
        // below lists no active entitlements, so only the stored time can keep either one.
        store.putTimestamp("premium", now - 60_000)
        store.putTimestamp("premium_plus", now - 5 * 60_000)
        Nami.refs.purchaseRepository.saveNamiPurchases(setOf(purchase("premium_monthly", null, "a"), purchase("premium_yearly", null, "b")))

        ApiSuccessResponse("""{"active_entitlements": [], "customer_journey_state": {"former_subscriber": false,
            "in_grace_period": false, "in_trial_period": false, "in_intro_offer_period": false},
            "external_ids": [], "user_id": "u"}""").handleDeviceResponse()

        assertNotEquals(0L, store.getTimestamp("premium"))
        // A cleared timestamp reads back as 0: one minute was within the cache time, and five
        // minutes was past it.
        assertEquals(0L, store.getTimestamp("premium_plus"))
        // Only the purchases of the entitlements still active stay recorded.
        assertEquals(listOf("premium_monthly"), Nami.refs.purchaseRepository.loadNamiPurchases().map { it.skuId })
    }

    @Test
    fun validationIsScheduledForTheNextExpiry() {
        StateCache.appConfig = Moshi.Builder().build().adapter(AppConfig::class.java)
            .fromJson(File("stubs/server/app_config.json").readText())
        val later = purchase("premium_monthly", Date(now + 10 * 60_000), "later")
        val sooner = purchase("premium_monthly", Date(now + 5 * 60_000), "sooner")
        listOf(later, sooner).forEach { NamiPurchaseManager.addToPurchaseHistory(it) }
        // Inserted later-first, so the delay is right only if the soonest expiry is picked rather
        // than the first purchase.
        StateCache.activePurchasesByEntitlement["premium"] = mutableSetOf(later, sooner)

        NamiEntitlementManager.validate()

        val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        // Five minutes, the sooner expiry, with two seconds of slack for time spent in the test.
        assertEquals(5 * 60_000.0, next.toDouble(), 2_000.0)
    }
}
