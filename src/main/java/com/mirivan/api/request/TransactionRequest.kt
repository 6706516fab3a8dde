/*
 * Holds the data sent to describe a purchase transaction. Moshi serializes it under the snake_case
 * keys given by the @Json annotations.
 */
package com.mirivan.api.request

import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's adapter. Keys with no value in the JSON take the Kotlin defaults,
 * such as "production" for purchaseEnv and 1 for subscriptionIntervalCount. amount, sessionId and
 * locale are non-null and have no default, so they must be present. Nullable parameters without
 * defaults, such as currency, must still be passed explicitly by Kotlin callers.
 */
@JsonClass(generateAdapter = true)
public data class TransactionRequest(

    @Json(name = "quantity")
    val quantity: String? = null,

    @Json(name = "currency")
    val currency: String?,

    @Json(name = "purchase_env")
    val purchaseEnv: String = "production",

    @Json(name = "amount")
    val amount: String,

    @Json(name = "impression")
    val impressionId: String?,

    @Json(name = "session")
    val sessionId: String,

    @Json(name = "original_transaction_id")
    val originalTransactionId: String?,

    @Json(name = "transaction_id")
    val transactionId: String?,

    @Json(name = "source")
    val source: String?,

    @Json(name = "sku_ref_id")
    val skuRefId: String?,

    @Json(name = "sku_type")
    val namiSkuType: NamiSKUType? = null,

    @Json(name = "locale")
    val locale: String,

    @Json(name = "localized_description")
    val localizedDescription: String? = null,

    @Json(name = "entitlement")
    val entitlement: String? = null,

    @Json(name = "subscription_interval")
    val subscriptionInterval: String? = null,

    @Json(name = "subscription_interval_count")
    val subscriptionIntervalCount: Int =1,

    @Json(name = "purchase_date")
    val purchaseDate: String? = null,

    @Json(name = "original_purchase_date")
    val originalPurchaseDate: String? = null,

    @Json(name = "expires_date")
    val expires: String? = null
)
