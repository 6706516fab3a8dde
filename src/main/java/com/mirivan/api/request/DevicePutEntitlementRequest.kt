/*
 * Request body listing a device's active entitlements under JSON key active_entitlements.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicePutEntitlementRequest(
    @Json(name = "active_entitlements")
    val activeEntitlements: List<NamiEntitlementInfo>
)
