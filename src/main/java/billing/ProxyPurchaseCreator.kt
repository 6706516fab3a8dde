/*
 * Builds a purchase record that has no real store transaction, saves it, converts it to a
 * billing-library Purchase and activates entitlements from it. When the store is bypassed, the
 * expiry is a short offset from now. Otherwise it is the caller's date or a far-future time. Once
 * the purchase is registered, the caller's callback receives the converted objects. A main-thread
 * timer then reruns entitlement validation when the expiry time arrives.
 */
package billing

import android.os.Handler
import android.os.Looper
import app.config.NamiLogger
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.ProxyPurchase
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SubscriptionPeriod
import org.json.JSONObject
import java.util.Date
import utils.DurationFormatter

internal object ProxyPurchaseCreator {
    private fun validateEntitlements() {
        NamiEntitlementManager.validate()
    }

    fun createProxyPurchase(nSku: NamiSKU,
                            appPackageName: String,
                            skuRefId: String,
                            purchaseSource: NamiPurchaseSource,
                            expirationDate: Date? = null,
                            result: ((namiPurchase: NamiPurchase, purchase: Purchase, entitlementRefIds: List<String>) -> Unit)? = null) {
        val now = Date().time
        // Offsets are in milliseconds: a monthly SKU expires 300000 ms (5 min) after now and an
        // annual one 1800000 ms (30 min), while any unmatched period falls back to 5 min.
        val expiryOffset = when (nSku.skuDetails.subscriptionPeriod) {
            SubscriptionPeriod.WEEKLY.code -> 300000L
            SubscriptionPeriod.MONTHLY.code -> 300000L
            SubscriptionPeriod.QUARTERLY.code -> 600000L
            SubscriptionPeriod.HALF_YEAR.code -> 900000L
            SubscriptionPeriod.ANNUAL.code -> 1800000L
            else -> 300000L     // set to expire in 5 mins
        }
        var expiresDate = now + expiryOffset

        // Outside bypass mode the short offset is discarded. A null expirationDate doubles the
        // current epoch millis, which puts the expiry decades ahead.
        if (!Nami.refs.settings.bypassStore) {
            expiresDate = expirationDate?.time ?: (Date().time * 2)
        }

        // The JSON carries the field names of a store purchase record so that toPurchase can
        // rebuild a Purchase from it. The purchase state 1 and the auto-renewing and
        // unacknowledged flags are fixed.
        val jsonObject = JSONObject()
        jsonObject.put("orderId", if (Nami.refs.settings.bypassStore) "BPS-GPA.0000-0000-0000-00000" else "GPA.0000-0000-0000-00000")
        jsonObject.put("packageName", appPackageName)
        jsonObject.put("productId", skuRefId)
        jsonObject.put("purchaseTime", Date().time)
        jsonObject.put("purchaseState", 1)
        jsonObject.put("purchaseToken", "PROXY_TOKEN")
        jsonObject.put("autoRenewing", true)
        jsonObject.put("acknowledged", false)
        jsonObject.put("sku", nSku.skuId)
        jsonObject.put("expires", expiresDate)

        // The whole JSON text, not just the order id field, is what ProxyPurchase receives as its
        // first argument.
        val orderId = jsonObject.toString()
        val proxyPurchase = ProxyPurchase(orderId, expiresDate, purchaseSource)

        // This is persisted before conversion, so the proxy purchase stays saved even when
        // toPurchase returns null.
        Nami.refs.settingsStore.setProxyPurchase(proxyPurchase)

        val purchase = proxyPurchase.toPurchase()

        if (purchase != null) {
            // The SKU is looked up again from the converted purchase's first product id rather
            // than reusing nSku.
            val newSku = NamiPurchaseManager.getNamiSKUBySkuRefId(purchase.skus[0])
            val namiPurchase = NamiPurchase(
                skuId = newSku.skuId,
                transactionIdentifier = purchase.orderId,
                localizedDescription = newSku.skuDetails.description,
                purchaseSource = proxyPurchase.purchaseSource,
                expires = Date(expiresDate)
            )
            Nami.refs.purchaseRepository.addPurchase(purchase, namiPurchase)

            // The entitlement ref ids returned here are passed unchanged to the callback.
            val entitlementRefIds = NamiEntitlementManager.activateEntitlementByPurchase(namiPurchase, true)

            result?.invoke(namiPurchase, purchase, entitlementRefIds)
        } else {
            NamiLogger.debug("Failed to convert Proxy Purchase to Google Play Billing Purchase object")
        }

        // This is the delay until expiry. With the far-future default it is roughly the current
        // epoch value in milliseconds.
        val dur = expiresDate - Date().time

        NamiLogger.debug("Scheduling entitlement validation in ${DurationFormatter.format(dur)}")

        // The timer is scheduled even when conversion failed, and it always runs on the main
        // looper whatever the calling thread.
        Handler(Looper.getMainLooper()).postDelayed({
            validateEntitlements()
        }, dur)

        NamiLogger.debug("Proxy purchase to expire in ${DurationFormatter.format(expiresDate)}")
    }
}
