/*
 * Carries the localized button labels and screen-reader hints that a paywall screen needs; every
 * value is a required, non-null String.
 */
package com.mirivan.paywall

import androidx.annotation.Keep

@Keep
data class NamiLocaleConfig(
    val closeButtonText: String,
    val signInButtonText: String,
    val restorePurchaseButtonText: String,
    val purchaseTermsPrefixHintTextToSpeech: String,
    val purchaseButtonHintTextToSpeech: String,
    val showTermsButtonText: String,
    val hideTermsButtonText: String,
)
