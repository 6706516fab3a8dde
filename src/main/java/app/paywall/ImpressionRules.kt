/*
 * Decides whether a paywall may display on an impression. First the display interval gates by
 * impression count, then the optional limit can veto once enough past impressions fall in the
 * bucket it selects.
 */
package app.paywall

import app.config.NamiLogger
import com.mirivan.api.model.Limit
import com.mirivan.api.model.Rules

internal fun Rules.isDisplayAllowed(
    impressionCount: Int,
    nowSeconds: Long,
    impressionDates: List<Long>
): Boolean {
    // display rules are mandatory
    val rulesDisplay = display ?: return false
    NamiLogger.debug("display count for ${rulesDisplay.entity} --> $impressionCount")
    // A non-numeric or zero interval is treated as no interval, so every impression may display.
    val itemInterval = rulesDisplay.interval.toIntOrNull()?.takeIf { it != 0 }

    // with an interval set, display only on every n-th impression
    var isDisplayAllowed = itemInterval == null ||
            (impressionCount > 0 && (impressionCount % itemInterval) == 0)


    // The limit is checked only when the interval check passed and past dates exist; otherwise the
    // interval result stands.
    if (isDisplayAllowed && impressionDates.isNotEmpty()) {
        limit?.let {
            isDisplayAllowed = !isDisplayActionInDismissLimit(
                it, nowSeconds, impressionDates
            )
        }
    }
    return isDisplayAllowed
}

private fun isDisplayActionInDismissLimit(
    dismissLimit: Limit,
    nowSeconds: Long,
    impressionDates: List<Long>
): Boolean {
    var isDisplayNotAllowed = false

    // A non-numeric, zero or negative limit interval disables the limit, so nothing is blocked.
    val interval = dismissLimit.interval.toIntOrNull()

    if (interval != null && interval > 0) {
        val buckets = app.nami.store.ImpressionBucketizer.countImpressionBuckets(
            nowSeconds,
            impressionDates
        )

        dismissLimit.entity?.let {
            // The entity's ordinal maps through TimePeriodSwitchMap to the bucket compared; a null
            // entity or unmatched case leaves display allowed. E.g. case 1 with buckets[0] = 2 and
            // interval 2 blocks display.
            when (TimePeriodSwitchMap.switchMap[it.ordinal]) {
                1 -> isDisplayNotAllowed = (buckets[0]).toLong() >= interval
                2 -> isDisplayNotAllowed = (buckets[6]).toLong() >= interval
                3 -> isDisplayNotAllowed = (buckets[5]).toLong() >= interval
                4 -> isDisplayNotAllowed = (buckets[3]).toLong() >= interval
                else -> Unit
            }
        }
    }

    return isDisplayNotAllowed
}
