/*
 * Moshi model holding a list of longs and a version defaulting to 1.1.0.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Recency(
    @Json(name = "last")
    val last: List<Long>,
    @Json(name = "version")
    val version: String = "1.1.0"
)
