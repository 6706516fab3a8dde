/*
 * Builds a paywall analytics payload from a paywall, its products and an optional purchase, and
 * hands it to a callback the app registers. trackPaywallAction warns about a mismatched purchase
 * and type but carries on. It then stops unless a cached app config lists the enterprise analytics
 * capability. Missing campaign and paywall names become empty strings, and missing products become
 * an empty list.
 */
package app.config

import com.mirivan.analytics.NamiAnalyticsActionType
import com.mirivan.analytics.NamiAnalyticsPurchaseActivityType
import com.mirivan.api.model.AnalyticsCategory
import app.metrics.store.StateCache

/**
 * Sends paywall analytics events out to your app when enterprise analytics is enabled
 * for your application.
 */
object PaywallAnalytics {

    /**
     * This is set by the app. While it is null, payloads are still built but then dropped.
     */
    @JvmField
    var analyticsCallback: ((NamiAnalyticsActionType, Map<String, Any?>) -> Unit)? = null

    fun trackPaywallAction(
        paywall: com.mirivan.paywall.NamiPaywall,
        products: List<com.mirivan.paywall.NamiSKU>?,
        namiTriggered: Boolean,
        type: NamiAnalyticsActionType,
        purchase: com.mirivan.billing.NamiPurchase? = null,
        purchaseActivityType: NamiAnalyticsPurchaseActivityType = NamiAnalyticsPurchaseActivityType.NEW_PURCHASE
    ) {
        if (purchase == null && type == NamiAnalyticsActionType.PURCHASE_ACTIVITY) {
            NamiLogger.warn("A Purchase Activity must have Nami Purchase object accompanying it")
        }

        if(purchase != null && type != NamiAnalyticsActionType.PURCHASE_ACTIVITY) {
            NamiLogger.warn("Cannot include Purchase data if this is not a Purchase Activity event")
        }

        // With no cached config, nothing is tracked and no warning is logged.
        val appConfig = StateCache.appConfig ?: return

        // an analytics callback has been registered, but the app doesn't allow
        // enterprise analytics - warn
        if (analyticsCallback != null && appConfig.capabilities.contains(AnalyticsCategory.ENTERPRISE_ANALYTICS.value) == false) {
            NamiLogger.warn("An analytics callback has been registered, but your account does not have " +
                    "analytics enabled - please contact Acme support for information on " +
                    "enabling this feature.")
            return
        }

        // This also runs with no callback set; without the capability it returns without logging.
        if (!appConfig.capabilities.contains(AnalyticsCategory.ENTERPRISE_ANALYTICS.value)) return

        // The campaign is matched by the paywall's id; with no match, both campaign fields stay
        // empty.
        val campaign = appConfig.campaigns.firstOrNull { it.id == paywall.id }

        val analyticsPayload = mutableMapOf<String, Any?>()

        analyticsPayload["campaign_id"] = campaign?.id ?: ""
        analyticsPayload["campaign_name"] = campaign?.name ?: ""
        analyticsPayload["paywall_type"] = paywall.type
        analyticsPayload["nami_triggered"] = namiTriggered
        analyticsPayload["paywall_id"] = paywall.id
        analyticsPayload["paywall_name"] = paywall.name ?: ""
        analyticsPayload["paywall_products"] = products ?: listOf<com.mirivan.paywall.NamiSKU>()

        // Purchase fields are added whenever a purchase is given, even when the type mismatch
        // warning above was logged.
        if (purchase != null) {
            analyticsPayload["purchase_activity_type"] = purchaseActivityType
            analyticsPayload["purchase_product"] = purchase
            analyticsPayload["purchase_timestamp"] = purchase.purchaseInitiatedTimestamp
        }

        analyticsCallback?.invoke(type, analyticsPayload)
    }

}
