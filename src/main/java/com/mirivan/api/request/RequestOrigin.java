/*
 * Lists four request origins that Moshi reads and writes as the lowercase names in their @Json
 * annotations.
 */
package com.mirivan.api.request;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(
    generateAdapter = false
)
public enum RequestOrigin {
    @Json(name = "user")
    USER,
    @Json(name = "nami_rules")
    NAMI_RULES,
    @Json(name = "nami_ml")
    NAMI_ML,
    @Json(name = "unknown")
    UNKNOWN
}
