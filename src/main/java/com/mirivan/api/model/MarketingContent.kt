/*
 * Holds an optional body, title and free-form extra data, read from the JSON keys body, title and
 * extra_data.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MarketingContent(
  @Json(name = "body") val body: String?,
  @Json(name = "title") val title: String?,
  @Json(name = "extra_data") val extraData: Map<String, Any>?,
)
