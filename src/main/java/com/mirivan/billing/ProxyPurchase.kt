package com.mirivan.billing

import com.android.billingclient.api.Purchase
import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.JsonClass
import org.json.JSONException

/**
 * A purchase made without the store (bypass store or an externally set entitlement): orderId holds
 * the whole purchase JSON, expires is in epoch milliseconds.
 */
@JsonClass(generateAdapter = true)
data class ProxyPurchase(
    val orderId: String,
    val expires: Long,
    val purchaseSource: NamiPurchaseSource
) {
    /**
     * The Play Billing purchase the JSON describes, or null when it does not parse.
     */
    fun toPurchase(): Purchase? = try {
        // orderId is parsed as purchase JSON with an empty signature; JSON that does not parse
        // throws JSONException, which gives null.
        Purchase(orderId, "")
    } catch (e: JSONException) {
        null
    }
}
