/*
 * Describes one serialisable metric record that pairs recency, frequency and volume data with
 * device, screen, timestamp and environment details. Moshi maps each property to the snake_case
 * key given in its annotation.
 */
package com.mirivan.api.model

import com.mirivan.api.request.ExternalIdentifier
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Asks Moshi to build an adapter for this class. When a caller omits version and platform, they
 * take the defaults shown.
 */
@JsonClass(generateAdapter = true)
/**
 * Metric record carrying recency (r), frequency (f) and volume (v) data.
 */

data class SingleRfv(
    @Json(name = "version")
    val version: String = "1.1.0",
    @Json(name = "platform")
    val platform: String = "android",
    @Json(name = "developer_label")
    val developerLabel: List<String>,
    @Json(name = "metric_name")
    val metricName: String,
    @Json(name = "screen_controller_names")
    val screenNames: List<String>,
    @Json(name = "timestamp")
    val timestamps: List<String>,
    @Json(name = "r")
    val recency: Recency,
    @Json(name = "f")
    val frequency: Frequency,
    @Json(name = "v")
    val volume: List<Long>,
    @Json(name = "device_id")
    val deviceId: String,
    @Json(name = "type")
    val type: MetricKind,
    @Json(name = "app_env")
    val appEnvironment: String,
    @Json(name = "external_identifier")
    val externalIds: List<ExternalIdentifier>?,
)
