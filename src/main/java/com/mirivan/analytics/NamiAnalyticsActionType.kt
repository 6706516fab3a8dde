package com.mirivan.analytics

import androidx.annotation.Keep

/**
 * The paywall actions that reach an app's analytics callback.
 */
@Keep
enum class NamiAnalyticsActionType {
    PAYWALL_RAISE,
    PAYWALL_RAISE_BLOCKED,
    PURCHASE_ACTIVITY
}

/**
 * What kind of purchase a purchase activity was.
 */
@Keep
enum class NamiAnalyticsPurchaseActivityType {
    /**
     * NEW_PURCHASE is the only kind a purchase activity can carry.
     */
    NEW_PURCHASE
}
