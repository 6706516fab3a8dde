// Stand-in for Google Play Billing's Purchase and SkuDetails (com.android.billingclient), which no
// registry here serves: each reads its fields from the JSON text it is built from.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)

    val orderId: String = json.optString("orderId")
    val purchaseToken: String = json.optString("purchaseToken", json.optString("token"))
    val purchaseTime: Long = json.optLong("purchaseTime")
    val skus: ArrayList<String> = ArrayList<String>().apply {
        val ids = json.optJSONArray("productIds")
        if (ids != null) {
            for (i in 0 until ids.length()) add(ids.getString(i))
        } else if (json.has("productId")) {
            add(json.getString("productId"))
        }
    }
    val purchaseState: Int = when (json.optInt("purchaseState", PurchaseState.PURCHASED)) {
        1 -> PurchaseState.PURCHASED
        2 -> PurchaseState.PENDING
        else -> PurchaseState.UNSPECIFIED_STATE
    }
    /**
     * Settable here, unlike Play Billing's Purchase, which has no setter.
     */
    var isAcknowledged: Boolean = json.optBoolean("acknowledged")
        internal set

    override fun toString() = "Purchase. Json: $originalJson"
}

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val sku: String = json.optString("productId")
    val type: String = json.optString("type")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
    val priceCurrencyCode: String = json.optString("price_currency_code")
    val originalPriceAmountMicros: Long = json.optLong("original_price_micros", priceAmountMicros)
    val subscriptionPeriod: String = json.optString("subscriptionPeriod")
    val freeTrialPeriod: String = json.optString("freeTrialPeriod")
    val introductoryPrice: String = json.optString("introductoryPrice")
    val introductoryPricePeriod: String = json.optString("introductoryPricePeriod")
    val introductoryPriceCycles: Int = json.optInt("introductoryPriceCycles")

    override fun toString() = "SkuDetails: $originalJson"
}
