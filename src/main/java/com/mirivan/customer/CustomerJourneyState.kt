package com.mirivan.customer

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Where the customer stands in the subscription journey, as the server reports it.
 */
@Keep
@JsonClass(generateAdapter = true)
data class CustomerJourneyState(
    @Json(name = "former_subscriber") val formerSubscriber: Boolean,
    @Json(name = "in_grace_period") val inGracePeriod: Boolean,
    @Json(name = "in_trial_period") val inTrialPeriod: Boolean,
    @Json(name = "in_intro_offer_period") val inIntroOfferPeriod: Boolean,
    @Json(name = "is_cancelled") val isCancelled: Boolean = false,
    @Json(name = "in_pause") val inPause: Boolean = false,
    @Json(name = "in_account_hold") val inAccountHold: Boolean = false
)
