/*
 * Names two metric kinds that Moshi reads and writes as impression and engaged_time.
 */
package com.mirivan.api.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(
        generateAdapter = false
)
public enum MetricKind {
    @Json(name = "impression") IMPRESSION,
    @Json(name = "engaged_time") ENGAGE_TIME
}
