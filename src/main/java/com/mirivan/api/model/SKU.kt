/*
 * Describes a purchasable SKU read from JSON and passed between Android components as a
 * Parcelable. The sku_type key maps to NamiSKUType. Only display_text and sub_display_text may be
 * null; the other fields are required.
 */
package com.mirivan.api.model

import android.os.Parcelable
import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class SKU(
    @Json(name = "entitlements") val entitlements: List<String>,
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "sku_ref_id") val skuRefId: String,
    @Json(name = "sku_type") val namiSkuType: NamiSKUType,
    @Json(name = "display_text") val displayText: String?,
    @Json(name = "sub_display_text") val displaySubText: String?,
    // true/false
    @Json(name = "featured") val featured: Boolean) : Parcelable
