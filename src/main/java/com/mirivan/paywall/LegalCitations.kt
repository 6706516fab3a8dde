package com.mirivan.paywall

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Field names map to snake_case JSON keys; id, language and clickwrap_text are required, and a
 * missing or null value fails parsing.
 */
@Keep
@JsonClass(generateAdapter = true)
data class LegalCitations(
    @Json(name = "id") val id: String,
    @Json(name = "tos_text") val tosText: String?,
    @Json(name = "tos_url") val tosUrl: String?,
    @Json(name = "privacy_text") val privacyText: String?,
    @Json(name = "privacy_url") val privacyUrl: String?,
    @Json(name = "language") val language: String,
    @Json(name = "clickwrap_text") val clickWrapText: String
)
