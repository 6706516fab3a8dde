/*
 * Checks two purchase rules under Robolectric. The first test sends two purchases through
 * acknowledgePurchases and asserts that neither reaches token validation, then maps billing and
 * purchase result codes to user messages. The second makes both SKUs grant one entitlement so that
 * buying one replaces the other. It seeds StateCache and the purchase repository with the owned
 * SKU, calls NamiPurchaseManager.buySKU, and reads the proration mode from the billing flow that
 * PlayStoreStandIn last recorded. Start-up syncs keep running in the background, so every buy is
 * retried inside waitFor until it yields a new replacement flow while the journey state the test
 * set still holds.
 */
package com.mirivan.billing

import app.acknowledgePurchases
import billing.BillingManager
import billing.NamiPurchaseResponseListenerData
import app.metrics.store.StateCache
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PlayStoreStandIn
import com.mirivan.Nami
import com.mirivan.customer.CustomerJourneyState
import com.mirivan.paywall.NamiPurchaseSource
import com.android.billingclient.api.Purchase
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.entitlement.NamiEntitlementManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseRulesTest : ExampleAppTestBase() {
    @Test
    fun validationSkipsProxyAndAcknowledgedPurchasesAndMessagesFollowTheCode() {
        SdkTestSupport.launchApp()
        // Builds a Purchase from its JSON form with an empty signature; only the token and the
        // acknowledged flag differ between calls.
        fun purchase(token: String, acknowledged: Boolean) = Purchase(
            JSONObject().put("orderId", "o-$token").put("productId", "premium_monthly").put("purchaseState", 1)
                .put("purchaseToken", token).put("acknowledged", acknowledged).toString(), ""
        )
        // Cleared first so that the check below sees only requests made by this call, not those of
        // the app start.
        SdkTestSupport.server.requests.clear()
        listOf(purchase("PROXY_TOKEN", false), purchase("t-ack", true)).acknowledgePurchases(BillingManager.billingClient, false)
        // Gives any background validation request 300 ms to reach the server before the check.
        Thread.sleep(300)
        // Neither the PROXY_TOKEN purchase nor the acknowledged one may be posted for token
        // validation.
        assertTrue(SdkTestSupport.server.requests.none { it.path.endsWith("googleplay-purchase-token/") })

        assertEquals("The purchase was canceled", BillingManager.getErrorMessage(BillingResponseCode.USER_CANCELED))
        assertEquals("You already own this item", BillingManager.getErrorMessage(BillingResponseCode.ITEM_ALREADY_OWNED))
        assertEquals("Google Play Billing is not available on this device, please contact the app's support",
            BillingManager.getErrorMessage(BillingResponseCode.BILLING_UNAVAILABLE))
        assertEquals("The purchase did not activate an entitlement", BillingManager.getErrorMessage(NamiPurchaseCompleteResult.NO_VALID_SKU))
        // A code with no mapping, here 42, gets the generic message.
        assertEquals("An unknown error occurred", BillingManager.getErrorMessage(42))
    }

    @Test
    fun aReplacedSubscriptionIsProratedByPriceAndTrial() {
        val app = SdkTestSupport.launchApp().get()
        SdkTestSupport.campaignPaywall(app)
        // Both SKUs grant the same entitlement, so each replaces the other.
        val config = StateCache.appConfig!!
        val sameEntitlement = config.copy(paywalls = config.paywalls.map { paywall ->
            paywall.copy(skus = paywall.skus.map { it.copy(entitlements = listOf("entitlement-1")) })
        })
        // Makes sku the only owned purchase, with token t-<sku>, in both StateCache and the
        // purchase repository. The config is set again on every call because background syncs may
        // overwrite it.
        fun own(sku: String) {
            StateCache.appConfig = sameEntitlement
            StateCache.purchases.clear()
            StateCache.purchases.add(Purchase(JSONObject().put("orderId", "o-$sku").put("productId", sku)
                .put("purchaseState", 1).put("purchaseToken", "t-$sku").put("acknowledged", true).toString(), ""))
            Nami.refs.purchaseRepository.saveNamiPurchases(setOf(NamiPurchase(purchaseSource = NamiPurchaseSource.APPLICATION,
                skuId = sku, transactionIdentifier = "o-$sku", localizedDescription = null)))
        }
        // The start's device answer, config and purchase sync run on in the background and may
        // replace what the test owns, so the purchase is tried until it saw all of it.
        fun proration(owned: String, buy: String, inTrial: Boolean = false): Int? {
            val journey = CustomerJourneyState(false, false, inTrial, false)
            waitFor {
                val before = PlayStoreStandIn.lastFlow
                Nami.refs.customerJourneyRepository.saveCustomerJourneyState(journey)
                own(owned)
                NamiPurchaseManager.buySKU(app, buy) {}
                // The identity check proves that this buy, not an earlier one, launched a flow
                // with update params.
                PlayStoreStandIn.lastFlow.let { it !== before && it?.subscriptionUpdateParams != null } &&
                    Nami.refs.customerJourneyRepository.getCustomerJourneyState() == journey
            }
            return PlayStoreStandIn.lastFlow?.subscriptionUpdateParams?.prorationMode
        }

        assertEquals(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE, proration("premium_monthly", "premium_yearly"))
        // The replaced purchase is named by the token that own() gave the monthly SKU.
        assertEquals("t-premium_monthly", PlayStoreStandIn.lastFlow?.subscriptionUpdateParams?.oldSkuPurchaseToken)
        // In a trial the same upgrade switches at once without proration; the yearly-to-monthly
        // downgrade below is deferred.
        assertEquals(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION, proration("premium_monthly", "premium_yearly", inTrial = true))
        assertEquals(BillingFlowParams.ProrationMode.DEFERRED, proration("premium_yearly", "premium_monthly"))
    }
}
