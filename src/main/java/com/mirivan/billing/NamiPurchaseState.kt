package com.mirivan.billing

import androidx.annotation.Keep

/**
 * The state of a purchase that an app's purchase listener hears.
 */
@Keep
enum class NamiPurchaseState {
    /**
     * Keep holds these constant names through shrinking, so listeners still match on them.
     */
    PURCHASED,
    PENDING,
    CANCELLED,
    FAILED
}
