/*
 * Describes one paywall: its ids, a background image held both as a Bitmap and as per-device URLs,
 * its text, display and style options, its SKUs and its locale strings, plus two type-name
 * constants.
 */
package com.mirivan.paywall

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class NamiPaywall(
    val id: String,
    val developerPaywallId: String?,
    val backgroundImage: Bitmap?,
    val backgroundImageUrlPhone: String?,
    val backgroundImageUrlTablet: String?,
    val name: String?,
    val title: String?,
    val body: String?,
    val legalCitations: LegalCitations?,
    val displayOptions: PaywallDisplayOptions,
    val purchaseTerms: String?,
    val type: String,
    val extraData: Map<String, Any?>?,
    val styleData: PaywallStyleData?,
    val namiSkus: List<NamiSKU>,
    val localeConfig: NamiLocaleConfig
) {
    /**
     * The empty companion lets callers declare extension functions on NamiPaywall.Companion.
     */
    companion object
}

@Keep
const val PAYWALL_TYPE_CREATOR = "paywall_creator"

@Keep
const val PAYWALL_TYPE_LINKED = "paywall_linked"
