package com.mirivan.paywall

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Display options for a paywall
 *
 * @param allowClosing the ability to hide or close the paywall.
 * @param restoreControl enable or disabling the restore control.
 * @param signInControl enable or disabling the sign in control.
 * @param useBottomOverlay enable or disabling the use bottom overlay.
 * @param scrollableRegionSize the size of the scrollable region.
 * @param shouldShowNamiPurchaseSuccessMessage enable or disabling the default purchase success
 * message.
 * @param showSkusInScrollableRegion enable or disabling the display of SKU Buttons in the
 * scrollable region
 */
@Keep
@JsonClass(generateAdapter = true)
data class PaywallDisplayOptions(
    @Json(name = "allow_closing")
    val allowClosing: Boolean,

    @Json(name = "restore_control")
    val restoreControl: Boolean,

    @Json(name = "sign_in_control")
    val signInControl: Boolean,

    @Json(name = "use_bottom_overlay")
    val useBottomOverlay: Boolean,

    @Json(name = "scrollable_region_size")
    val scrollableRegionSize: String,

    @Json(name = "show_nami_purchase_success_message")
    val shouldShowNamiPurchaseSuccessMessage: Boolean,

    @Json(name = "skus_in_scrollable_region")
    val showSkusInScrollableRegion: Boolean
)
