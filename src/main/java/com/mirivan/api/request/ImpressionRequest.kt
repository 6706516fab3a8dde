/*
 * Impression payload whose Kotlin names differ from its JSON names; for example, paywallId is sent
 * as call_to_action, and confidence defaults to 0 when omitted.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImpressionRequest(
    @Json(name = "confidence") val confidence: Int = 0,
    @Json(name = "controller_name") val activityName: String,
    @Json(name = "call_to_action") val paywallId: String,
    @Json(name = "initiator") val initiator: RequestOrigin,
    @Json(name = "session") val sessionId: String
)
