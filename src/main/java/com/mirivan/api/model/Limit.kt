/*
 * Pairs an optional TimePeriod entity with a required interval string read from JSON.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Limit (
    @Json(name = "entity") val entity: TimePeriod?,
    @Json(name = "interval") val interval: String
)
