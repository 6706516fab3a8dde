package com.mirivan.api.model

import com.mirivan.paywall.LegalCitations
import com.mirivan.paywall.PaywallStyleData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The app config the server answers for an app platform id; only capabilities may be absent.
 */
@JsonClass(generateAdapter = true)
data class AppConfig(
    @Json(name = "id") val id: String,
    @Json(name = "marketplace_app_id") val marketplaceAppId: String,
    @Json(name = "capabilities") val capabilities: List<String> = emptyList(),
    @Json(name = "default_language") val defaultLanguage: String,
    @Json(name = "default_language_humanized") val defaultLanguageHumanized: String,
    @Json(name = "selected_language") val selectedLanguage: String,
    @Json(name = "campaigns") val campaigns: List<Campaign>,
    @Json(name = "paywalls") val paywalls: List<Paywall>,
    @Json(name = "entitlements") val entitlements: List<Entitlement>,
    @Json(name = "paywall_styles") val paywallStyles: List<PaywallStyleData>,
    @Json(name = "legal_citations") val legalCitations: List<LegalCitations>
)

/**
 * A campaign: the paywall the rules raise, the one the user raises, and the display rules.
 */
@JsonClass(generateAdapter = true)
data class Campaign(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String?,
    @Json(name = "rules") val rules: Rules,
    @Json(name = "nami_triggered_paywall_id") val namiTriggeredPaywallId: String?,
    @Json(name = "user_initiated_paywall_id") val userInitiatedPaywallId: String?
)

/**
 * An entitlement that SKUs of the config grant.
 */
@JsonClass(generateAdapter = true)
data class Entitlement(
    @Json(name = "id") val id: String,
    @Json(name = "entitlement_ref_id") val referenceId: String,
    @Json(name = "name") val name: String?,
    @Json(name = "description") val description: String?
)

/**
 * When a campaign paywall displays: the entity counted and every how many counts.
 */
@JsonClass(generateAdapter = true)
data class Display(
    @Json(name = "entity") val entity: String?,
    @Json(name = "interval") val interval: String
)

/**
 * The time periods a dismiss limit counts impressions over.
 */
enum class TimePeriod {
    // Each constant reads from and writes to the lower-case name its @Json gives, so the server's
    // "hour" becomes HOUR; text matching no constant fails the parse. Renaming a constant keeps
    // the JSON form, while changing a @Json name changes what is accepted.
    @Json(name = "hour") HOUR,
    @Json(name = "day") DAY,
    @Json(name = "week") WEEK,
    @Json(name = "month") MONTH
}
