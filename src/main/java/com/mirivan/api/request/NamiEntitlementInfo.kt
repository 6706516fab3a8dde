/*
 * Moshi-mapped value of four optional strings under snake_case keys; each defaults to null, so any
 * subset may be absent when read.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiEntitlementInfo(
    @Json(name = "expires")
    val expires: String? = null,

    @Json(name = "entitlement_ref_id")
    val entitlementRefId: String? = null,

    @Json(name = "purchased_sku_platform_id")
    val purchasedSkuPlatformId: String? = null,

    @Json(name = "platform")
    val platform: String? = null
)
