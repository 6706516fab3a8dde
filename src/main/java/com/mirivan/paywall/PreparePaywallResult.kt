/*
 * Holds the outcome of preparing a paywall. onSuccessOrElse dispatches on the case: Success calls
 * onSuccess, and Failure calls onError with its stored error. @Keep keeps these names through code
 * shrinking.
 */
package com.mirivan.paywall

import androidx.annotation.Keep
import com.mirivan.NamiFailureHandler
import com.mirivan.NamiSuccessHandler

@Keep
sealed class PreparePaywallResult {

    abstract fun onSuccessOrElse(
        onSuccess: NamiSuccessHandler,
        onError: NamiFailureHandler<PreparePaywallError>,
    )

    @Keep
    object Success : PreparePaywallResult() {
        override fun onSuccessOrElse(
            onSuccess: NamiSuccessHandler,
            onError: NamiFailureHandler<PreparePaywallError>,
        ) = onSuccess()
    }

    @Keep
    data class Failure(val error: PreparePaywallError) : PreparePaywallResult() {
        override fun onSuccessOrElse(
            onSuccess: NamiSuccessHandler,
            onError: NamiFailureHandler<PreparePaywallError>,
        ) = onError(error)
    }
}
