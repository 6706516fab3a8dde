/*
 * Holds one entitlement as read from JSON: name and entitlement_ref_id are required, description
 * and sku_ref_id may be null, and the last three default to null when absent.
 */
package com.mirivan.api.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ActiveEntitlement(
        @Json(name = "name") val name: String,
        @Json(name = "description") val description: String?,
        @Json(name = "entitlement_ref_id") val referenceId: String,
        @Json(name = "sku_ref_id") val skuRefId: String?,
        @Json(name = "expiration") val expiration: String? = null,
        @Json(name = "last_verified") val lastVerified: String? = null,
        @Json(name = "purchase_platform") val purchasePlatform: String? = null,
)
