/*
 * Holds the paywall's visual styling as decoded from JSON by Moshi, with one property per JSON key
 * named in its @Json annotation. Colors arrive as strings, while font sizes and shadow and corner
 * radii arrive as Floats. No property is nullable or has a default, so the generated adapter
 * throws a JsonDataException when any key is missing or null. JSON keys not listed here are
 * skipped during decoding.
 */
package com.mirivan.paywall

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class PaywallStyleData(
    @Json(name = "id") val id: String,
    @Json(name = "body_font_size") val bodyFontSize: Float,
    @Json(name = "body_text_color") val bodyTextColor: String,
    @Json(name = "title_font_size") val titleFontSize: Float,
    @Json(name = "background_color") val backgroundColor: String,
    @Json(name = "sku_button_color") val skuButtonColor: String,
    @Json(name = "sku_button_text_color") val skuButtonTextColor: String,
    @Json(name = "sku_sub_display_text_color") val skuSubDisplayTextColor: String,
    @Json(name = "sku_sub_display_text_shadow_color") val skuSubDisplayTextShadowColor: String,
    @Json(name = "sku_sub_display_text_shadow_radius") val skuSubDisplayTextShadowRadius: Float,
    @Json(name = "terms_link_color") val termsLinkColor: String,
    @Json(name = "title_text_color") val titleTextColor: String,
    @Json(name = "body_shadow_color") val bodyShadowColor: String,
    @Json(name = "body_shadow_radius") val bodyShadowRadius: Float,
    @Json(name = "title_shadow_color") val titleShadowColor: String,
    @Json(name = "title_shadow_radius") val titleShadowRadius: Float,
    @Json(name = "bottom_overlay_color") val bottomOverlayColor: String,
    @Json(name = "bottom_overlay_corner_radius") val bottomOverlayCornerRadius: Float,

    @Json(name = "close_button_font_size") val closeButtonFontSize: Float,
    @Json(name = "close_button_text_color") val closeButtonTextColor: String,
    @Json(name = "close_button_shadow_color") val closeButtonShadowColor: String,
    @Json(name = "close_button_shadow_radius") val closeButtonShadowRadius: Float,

    @Json(name = "signin_button_font_size") val signInButtonFontSize: Float,
    @Json(name = "signin_button_text_color") val signInButtonTextColor: String,
    @Json(name = "signin_button_shadow_color") val signInButtonShadowColor: String,
    @Json(name = "signin_button_shadow_radius") val signInButtonShadowRadius: Float,

    @Json(name = "purchase_terms_font_size") val purchaseTermsFontSize: Float,
    @Json(name = "purchase_terms_text_color") val purchaseTermsTextColor: String,
    @Json(name = "purchase_terms_shadow_color") val purchaseTermsShadowColor: String,
    @Json(name = "purchase_terms_shadow_radius") val purchaseTermsShadowRadius: Float,

    @Json(name = "restore_button_font_size") val restoreButtonFontSize: Float,
    @Json(name = "restore_button_text_color") val restoreButtonTextColor: String,
    @Json(name = "restore_button_shadow_color") val restoreButtonShadowColor: String,
    @Json(name = "restore_button_shadow_radius") val restoreButtonShadowRadius: Float,

    @Json(name = "featured_skus_button_color") val featuredSkuButtonColor: String,
    @Json(name = "featured_skus_button_text_color") val featuredSkuButtonTextColor: String
)
