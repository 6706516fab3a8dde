/*
 * Lists subscription periods, each with an ISO 8601 duration code, an approximate length in days
 * (a month counts as 30) and an interval label.
 */
package com.mirivan.paywall

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = false)
enum class SubscriptionPeriod(
    val code: String,
    val durationInDays: Int,
    val subscriptionIntervalLabel: String,
) {
    WEEKLY("P1W", 7, "week"),
    FOUR_WEEKS("P4W", 28, "4weeks"),
    MONTHLY("P1M", 30, "month"),
    QUARTERLY("P3M", 90, "quarter"),
    HALF_YEAR("P6M", 180, "halfyear"),
    ANNUAL("P1Y", 365, "year")
}
