/*
 * Holds optional display and limit rules; either may be absent from JSON.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Rules(
    @Json(name = "display")
    val display: Display?,
    @Json(name = "limit")
    val limit: Limit?
)
