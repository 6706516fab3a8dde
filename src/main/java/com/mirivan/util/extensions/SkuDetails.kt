/*
 * Maps Play Billing SkuDetails to the SDK's period, price and SKU type values.
 */
package com.mirivan.util.extensions

import androidx.annotation.Keep
import com.android.billingclient.api.SkuDetails
import com.mirivan.paywall.NamiSKUType
import com.mirivan.paywall.SubscriptionPeriod

/**
 * Matches the period string against each code, e.g. "P3M" gives QUARTERLY, and returns null when
 * none match.
 */
@get:Keep
val SkuDetails.subscriptionPeriodEnum: SubscriptionPeriod? get() =
    listOf(
        SubscriptionPeriod.FOUR_WEEKS,
        SubscriptionPeriod.WEEKLY,
        SubscriptionPeriod.MONTHLY,
        SubscriptionPeriod.QUARTERLY,
        SubscriptionPeriod.HALF_YEAR,
        SubscriptionPeriod.ANNUAL
    ).firstOrNull {
        it.code == subscriptionPeriod
    }

/**
 * Converts micros to units: 4990000 becomes 4.99; it reads the original price, not the current
 * one.
 */
@get:Keep
val SkuDetails.formattedPrice: Double
    get() = originalPriceAmountMicros.toDouble() / 1_000_000

/**
 * "inapp" and "subs" are the Play Billing type strings; any other value maps to UNKNOWN.
 */
fun SkuDetails.toNamiSKUType(): NamiSKUType = when (type) {
    "inapp" -> NamiSKUType.ONE_TIME_PURCHASE
    "subs" -> NamiSKUType.SUBSCRIPTION
    else -> NamiSKUType.UNKNOWN // safe fallback
}
