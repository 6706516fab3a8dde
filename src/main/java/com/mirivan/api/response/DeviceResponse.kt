/*
 * Holds the device data read from JSON: active_entitlements may be null or absent, while the
 * journey state, external ids and user id are required and non-null.
 */
package com.mirivan.api.response

import com.mirivan.api.request.ExternalIdentifier
import com.mirivan.customer.CustomerJourneyState
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DeviceResponse(
        @Json(name = "active_entitlements") val activeEntitlements: List<ActiveEntitlement>?,
        @Json(name = "customer_journey_state") val customerJourneyState: CustomerJourneyState,
        @Json(name = "external_ids") val externalIds: List<ExternalIdentifier>,
        @Json(name = "user_id") val userId: String
)
