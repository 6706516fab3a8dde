package com.mirivan.billing

import app.acknowledgePurchases
import billing.BillingManager
import billing.NamiPurchaseResponseListenerData
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.example.ExampleApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class PlayPurchaseTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            SdkTestSupport.start()
        }
    }

    @Test
    fun anUnpaidFlowFailsAndAPaidOneIsValidatedAcknowledgedAndActivated() {
        val app = SdkTestSupport.launchApp().get()
        val states = mutableListOf<NamiPurchaseResponseListenerData>()
        NamiPurchaseManager.registerPurchasesChangedListener { states.add(it) }

        // The store answers unpaid: the flow ends canceled, with its message.
        var result: NamiPurchaseCompleteResult? = null
        NamiPurchaseManager.buySKU(app, "premium_monthly") { result = it }
        waitFor { result != null && states.isNotEmpty() }
        assertEquals(NamiPurchaseCompleteResult(false, BillingResponseCode.USER_CANCELED, "The purchase was canceled"), result)
        assertEquals(NamiPurchaseState.CANCELLED, states.last().namiPurchaseState)
        assertFalse(NamiEntitlementManager.isEntitlementActive("premium"))

        // A purchase the test pays for, with a token the server accepts.
        val token = PlayStoreStandIn.payNext("premium_monthly")
        SdkTestSupport.server.acceptToken(token)
        result = null
        NamiPurchaseManager.buySKU(app, "premium_monthly") { result = it }
        waitFor { result != null }
        assertEquals(true, result?.isSuccessful)
        assertEquals("premium_monthly", PlayStoreStandIn.lastFlow?.skuDetails?.sku)
        assertTrue(NamiEntitlementManager.isEntitlementActive("premium"))
        assertEquals(NamiPurchaseState.PURCHASED, states.last().namiPurchaseState)
        val device = SdkTestSupport.device()
        waitFor { device.transactions.isNotEmpty() }
        assertEquals("premium_monthly", device.transactions.single()["sku_ref_id"])
        assertTrue(device.entitlements.any { it["entitlement_ref_id"] == "premium" })
    }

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
