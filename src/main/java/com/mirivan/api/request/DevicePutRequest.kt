/*
 * Request body carrying a device's external identifiers under JSON key external_ids.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicePutRequest(
    @Json(name = "external_ids")
    val externalIds: List<ExternalIdentifier>
)
