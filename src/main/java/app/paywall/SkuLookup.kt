/*
 * Looks up SKUs and entitlements from an AppConfig that may be null, returning an empty list or
 * null instead of failing.
 */
package app.paywall

import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.SKU

/**
 * Helper functions for looking up SKUs and entitlements in an AppConfig
 */

internal fun AppConfig?.collectPaywallSkus(): List<SKU> {
    return this?.paywalls?.flatMap { it.skus } ?: listOf()
}

internal fun AppConfig?.findSkuByRefId(skuRefId: String): SKU? {
    // If several paywalls share a skuRefId, the first match wins.
    return this.collectPaywallSkus().find { it.skuRefId == skuRefId }
}

internal fun AppConfig?.findEntitlementIdsForSku(skuRefId: String): List<String> {
    val skuEntitlements = findSkuByRefId(skuRefId)?.entitlements ?: listOf()
    // An unknown SKU yields an empty list.
    return this?.entitlements?.filter { skuEntitlements.contains(it.id) }?.map { it.referenceId } ?: listOf()
}
