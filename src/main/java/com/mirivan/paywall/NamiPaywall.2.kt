package com.mirivan.paywall

import androidx.annotation.Keep

/**
 * Paywall type for paywalls created in the Nami paywall creator.
 */
@Keep
const val PAYWALL_TYPE_CREATOR = "paywall_creator"

/**
 * Paywall type name for linked paywalls.
 */
@Keep
const val PAYWALL_TYPE_LINKED = "paywall_linked"
