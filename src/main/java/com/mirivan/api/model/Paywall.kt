/*
 * Describes a paywall as received in JSON: its role, identifiers, marketing text, SKU menu and
 * formatted SKUs, purchase terms, style, display options and background. Several properties read
 * differently named keys; for example, skus reads sku_menu and backgroundImage reads backgrounds.
 */
package com.mirivan.api.model

import com.mirivan.paywall.PaywallDisplayOptions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Non-null properties without defaults, such as id, name and sku_menu, must be present in the
 * JSON. localeConfig alone falls back to a default of null.
 */
@JsonClass(generateAdapter = true)
data class Paywall(
  @Json(name = "paywall_type") val paywallType: PaywallRole,
  @Json(name = "developer_paywall_id") val developerPaywallId: String?,
  @Json(name = "id") val id: String,
  @Json(name = "marketing_content") val marketingContent: MarketingContent,
  @Json(name = "name") val name: String,
  @Json(name = "sku_menu") val skus: List<SKU>,
  @Json(name = "formatted_skus") val formattedSkus: List<Map<String, Any>>?,
  @Json(name = "purchase_terms") val purchaseTerms: String?,
  @Json(name = "style") val styleId: String?,
  @Json(name = "display_options") val displayOptions: PaywallDisplayOptions,
  @Json(name = "backgrounds") val backgroundImage: BackgroundImage,
  @Json(name = "locale_config") val localeConfig: LocaleConfig? = null,
)
