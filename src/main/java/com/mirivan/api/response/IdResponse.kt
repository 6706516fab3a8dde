/*
 * Carries the single required id string read from the JSON key id.
 */
package com.mirivan.api.response

import androidx.annotation.Keep

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
internal data class IdResponse(
    @Json(name = "id") val id: String
)
