package com.mirivan.paywall

import androidx.annotation.Keep
import com.android.billingclient.api.SkuDetails
import com.mirivan.api.model.SKU
import com.squareup.moshi.Json

/**
 * A paywall SKU joined with its store details; skuId is the store's product id.
 */
@Keep
data class NamiSKU(
    val skuId: String,
    val name: String,
    val type: NamiSKUType,
    val skuDetails: SkuDetails
) {
    /**
     * The config SKU's skuRefId becomes skuId, so it must equal the store product id in
     * skuDetails.
     */
    constructor(sku: SKU, skuDetails: SkuDetails) :
        this(sku.skuRefId, sku.name, sku.namiSkuType, skuDetails)
}

/**
 * The store type of a SKU, as the config names it.
 */
@Keep
enum class NamiSKUType {
    /**
     * These names are the strings the config sends; Moshi fails on any other string rather than
     * mapping it to UNKNOWN.
     */
    @Json(name = "subscription") SUBSCRIPTION,
    @Json(name = "one_time_purchase") ONE_TIME_PURCHASE,
    @Json(name = "unknown") UNKNOWN
}

/**
 * Where a purchase was started.
 */
@Keep
enum class NamiPurchaseSource {
    APPLICATION,
    NAMI_PAYWALL,
    EXTERNAL,
    UNKNOWN
}
