package com.mirivan.paywall

import androidx.annotation.Keep
import com.mirivan.NamiError

/**
 * Possible errors when preparing a paywall.
 *
 * @property SDK_NOT_INITIALIZED The SDK has not been initialized prior to attempting to prepare the paywall.
 * @property DEVELOPER_PAYWALL_ID_NOT_FOUND Developer paywall id used does not exist.
 * @property PAYWALL_ALREADY_DISPLAYED Occurs when already displaying a paywall.
 * @property IMAGE_LOAD_FAILED Images failed to load.
 * @property DATA_NOT_AVAILABLE Required data is not available.
 * @property NO_LIVE_CAMPAIGN There is no Live campaign for the paywall developer id used.
 * @property PLAY_BILLING_NOT_AVAILABLE Google Play is not available for in app purchasing on this device.
 */
@Keep
public enum class PreparePaywallError : NamiError {
    SDK_NOT_INITIALIZED,
    DEVELOPER_PAYWALL_ID_NOT_FOUND,
    /**
     * This is returned when a paywall is already showing, instead of opening a second one.
     */
    PAYWALL_ALREADY_DISPLAYED,
    IMAGE_LOAD_FAILED,
    DATA_NOT_AVAILABLE,
    NO_LIVE_CAMPAIGN,
    PLAY_BILLING_NOT_AVAILABLE
}
