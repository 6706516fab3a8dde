package com.mirivan.billing

import app.acknowledgePurchases
import billing.BillingManager
import billing.NamiPurchaseResponseListenerData
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStoreStandIn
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
        fun purchase(token: String, acknowledged: Boolean) = Purchase(
            JSONObject().put("orderId", "o-$token").put("productId", "premium_monthly").put("purchaseState", 1)
                .put("purchaseToken", token).put("acknowledged", acknowledged).toString(), ""
        )
        SdkTestSupport.server.requests.clear()
        listOf(purchase("PROXY_TOKEN", false), purchase("t-ack", true)).acknowledgePurchases(BillingManager.billingClient, false)
        Thread.sleep(300)
        assertTrue(SdkTestSupport.server.requests.none { it.path.endsWith("googleplay-purchase-token/") })

        assertEquals("The purchase was canceled", BillingManager.getErrorMessage(BillingResponseCode.USER_CANCELED))
        assertEquals("You already own this item", BillingManager.getErrorMessage(BillingResponseCode.ITEM_ALREADY_OWNED))
        assertEquals("Google Play Billing is not available on this device, please contact the app's support",
            BillingManager.getErrorMessage(BillingResponseCode.BILLING_UNAVAILABLE))
        assertEquals("The purchase did not activate an entitlement", BillingManager.getErrorMessage(NamiPurchaseCompleteResult.NO_VALID_SKU))
        assertEquals("An unknown error occurred", BillingManager.getErrorMessage(42))
    }
}
