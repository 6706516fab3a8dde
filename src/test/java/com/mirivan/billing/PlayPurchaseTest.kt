/*
 * Follows buySKU through three calls: an unknown SKU, a flow the store answers unpaid, and a paid
 * flow whose token the server accepts. It checks the completion result, the state the
 * purchases-changed listener hears, whether the entitlement is active, and what the server
 * recorded.
 */
package com.mirivan.billing

import app.acknowledgePurchases
import billing.BillingManager
import billing.NamiPurchaseResponseListenerData
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.mirivan.ExampleAppTestBase
import com.mirivan.R
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.entitlement.NamiEntitlementManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayPurchaseTest : ExampleAppTestBase() {
    /**
     * Reset to null before each buy, so waitFor sees only that buy's result.
     */
    private var result: NamiPurchaseCompleteResult? = null
    // The SDK holds the purchase callback weakly, so the test keeps it reachable.
    private val onResult: (NamiPurchaseCompleteResult) -> Unit = { result = it }

    @Test
    fun anUnpaidFlowFailsAndAPaidOneIsValidatedAcknowledgedAndActivated() {
        val app = SdkTestSupport.launchApp().get()
        val states = mutableListOf<NamiPurchaseResponseListenerData>()
        NamiPurchaseManager.registerPurchasesChangedListener { states.add(it) }
        val changes = mutableListOf<List<String>>()
        NamiEntitlementManager.registerEntitlementChangeListener { list -> changes.add(list.map { it.referenceId }) }

        // A SKU the store does not describe: no flow is launched.
        var unknown: NamiPurchaseCompleteResult? = null
        NamiPurchaseManager.buySKU(app, "no_such_sku") { unknown = it }
        // This is asserted without waiting, so the result for an unknown SKU arrives before buySKU
        // returns.
        assertEquals(NamiPurchaseCompleteResult(false, BillingResponseCode.ITEM_UNAVAILABLE, app.getString(R.string.nami_error_item_unavailable)), unknown)
        // lastFlow stays null because no billing flow was launched.
        assertNull(PlayStoreStandIn.lastFlow)

        // The store answers unpaid: the flow ends canceled, with its message.
        NamiPurchaseManager.buySKU(app, "premium_monthly", onResult)
        // Both the callback and the listener must have fired before the checks.
        waitFor { result != null && states.isNotEmpty() }
        assertEquals(NamiPurchaseCompleteResult(false, BillingResponseCode.USER_CANCELED, "The purchase was canceled"), result)
        assertEquals(NamiPurchaseState.CANCELLED, states.last().namiPurchaseState)
        assertFalse(NamiEntitlementManager.isEntitlementActive("premium"))

        // A purchase the test pays for, with a token the server accepts.
        val token = PlayStoreStandIn.payNext("premium_monthly")
        SdkTestSupport.server.acceptToken(token)
        result = null
        NamiPurchaseManager.buySKU(app, "premium_monthly", onResult)
        waitFor { result != null }
        assertEquals(true, result?.isSuccessful)
        assertEquals("premium_monthly", PlayStoreStandIn.lastFlow?.skuDetails?.sku)
        assertTrue(NamiEntitlementManager.isEntitlementActive("premium"))
        assertEquals(NamiPurchaseState.PURCHASED, states.last().namiPurchaseState)
        // The entitlement listener hears the purchase's entitlements from the server's answer.
        waitFor { changes.last() == listOf("premium") }
        val device = SdkTestSupport.device()
        waitFor { device.transactions.isNotEmpty() }
        // single() also checks that only one transaction reached the server, so the canceled flow
        // recorded none.
        assertEquals("premium_monthly", device.transactions.single()["sku_ref_id"])
        assertTrue(device.entitlements.any { it["entitlement_ref_id"] == "premium" })
    }
}
