/*
 * Holds nested lists of Long under "sum" and an optional "avg", with a version string that falls
 * back to a default when absent.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Frequency (
    @Json(name = "sum") val sum: List<List<Long>>,
    @Json(name = "avg") val average: List<List<Long>>? = null,
    @Json(name = "version") val version: String = "1.0.0"
)
