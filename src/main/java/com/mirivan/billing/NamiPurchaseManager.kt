package com.mirivan.billing

import android.app.Activity
import androidx.annotation.Keep
import app.config.NamiLogger
import app.config.PaywallAnalytics
import app.metrics.store.StateCache
import app.paywall.findSkuByRefId
import billing.BypassStoreStrategy
import billing.LogTransactionAction
import billing.NamiPurchaseResponseListenerData
import billing.ProxyPurchaseCreator
import billing.PurchaseHandler
import billing.PurchaseManager
import billing.ValidatePurchaseResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.mirivan.Nami
import com.mirivan.analytics.NamiAnalyticsActionType
import com.mirivan.api.model.Paywall
import com.mirivan.api.request.RequestOrigin
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Buys SKUs and keeps the purchases: through Play Billing, or locally when the bypassStore
 * setting is on.
 */
@Keep
object NamiPurchaseManager {
    private val playStore = PurchaseHandler()
    private val bypassStore = BypassStoreStrategy()

    /**
     * The strategy is chosen again on each access from the current Nami.refs settings, so reading
     * it before configure throws.
     */
    private val strategy: PurchaseManager
        get() = if (Nami.refs.settings.bypassStore) bypassStore else playStore

    private var purchasesListener: ((NamiPurchaseResponseListenerData) -> Unit)? = null

    /**
     * Registers the listener that hears each change of purchase state; null removes it.
     */
    @JvmStatic
    fun registerPurchasesChangedListener(listener: ((NamiPurchaseResponseListenerData) -> Unit)?) {
        purchasesListener = listener
    }

    /**
     * Starts the purchase of a SKU; [callback] hears how it ended.
     */
    @JvmStatic
    fun buySKU(activity: Activity, skuId: String, callback: (NamiPurchaseCompleteResult) -> Unit) {
        // The callback is held weakly; the caller must keep its own reference for it to stay
        // reachable until the purchase ends.
        StateCache.purchaseCallback = WeakReference(callback)
        strategy.startPurchase(activity, skuId, false)
    }

    /**
     * The purchases the SDK holds, including an unexpired bypass or proxy purchase.
     */
    @JvmStatic
    fun allPurchases(): List<NamiPurchase> = strategy.getPurchases()

    internal fun activePurchases(includeProxyPurchases: Boolean): List<Purchase> =
        StateCache.purchases.filter {
            // Only PURCHASED purchases count, so pending ones are left out; proxy purchases are
            // told apart by their "PROXY_TOKEN" token.
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                (includeProxyPurchases || it.purchaseToken != "PROXY_TOKEN")
        }

    /**
     * The SKU with its store details; a SKU the store did not describe gets details that hold
     * only its id, title and type.
     */
    internal fun getNamiSKUBySkuRefId(sku: String): NamiSKU {
        // A SKU already cached wins over the config and the store details.
        StateCache.skuById[sku]?.let { return it }
        val configSku = StateCache.appConfig.findSkuByRefId(sku)
        val type = configSku?.namiSkuType ?: NamiSKUType.UNKNOWN
        // Placeholder details are typed "inapp" only for ONE_TIME_PURCHASE; every other type,
        // UNKNOWN included, becomes "subs".
        val details = StateCache.skuDetailsById[sku] ?: SkuDetails(
            JSONObject()
                .put("productId", sku)
                .put("title", configSku?.name ?: sku)
                .put("type", if (type == NamiSKUType.ONE_TIME_PURCHASE) "inapp" else "subs")
                .toString()
        )
        // With no config SKU the name falls back to the SKU id and the type to UNKNOWN.
        return NamiSKU(sku, configSku?.name ?: sku, type, details)
    }

    internal suspend fun validatePurchase(purchase: Purchase, skuType: NamiSKUType): ValidatePurchaseResult =
        strategy.processPurchase(purchase, skuType)

    internal fun validatePurchases() {
        // The sync runs on IO and this call returns at once, without waiting for it.
        CoroutineScope(Dispatchers.IO).launch { strategy.syncPurchases() }
    }

    internal fun addToPurchaseHistory(purchase: NamiPurchase) {
        val repository = Nami.refs.purchaseRepository
        // A record is replaced only when both SKU and transaction id match; a purchase differing
        // in either is kept beside it.
        val others = repository.loadNamiPurchases().filter {
            it.skuId != purchase.skuId || it.transactionIdentifier != purchase.transactionIdentifier
        }
        repository.saveNamiPurchases((others + purchase).toSet())
    }

    internal fun saveProxyPurchase(skuRefId: String, namiSKU: NamiSKU, source: NamiPurchaseSource, expires: Date?) {
        ProxyPurchaseCreator.createProxyPurchase(
            namiSKU,
            Nami.refs.appContext.packageName,
            skuRefId,
            source,
            expires
        )
    }

    /**
     * Posts the purchase as a transaction and, when a paywall was shown, tells analytics.
     */
    internal fun logTransaction(namiPurchase: NamiPurchase, purchase: Purchase, entitlementRefIds: List<String>) {
        LogTransactionAction.log(namiPurchase, purchase, entitlementRefIds)
        // Analytics is sent only when a paywall is cached; the third argument is true unless the
        // request origin is USER.
        StateCache.paywall?.let { paywall ->
            PaywallAnalytics.trackPaywallAction(
                paywall,
                StateCache.skus,
                StateCache.requestOrigin != RequestOrigin.USER,
                NamiAnalyticsActionType.PURCHASE_ACTIVITY,
                namiPurchase
            )
        }
    }

    /**
     * Tells the purchases listener, on the main thread, the new state with the current purchases.
     */
    internal fun notify(state: NamiPurchaseState, message: String? = null) {
        // With no listener nothing is built. The purchases are read now, while the listener runs
        // later on the main thread.
        val listener = purchasesListener ?: return
        val data = NamiPurchaseResponseListenerData(allPurchases(), state, message)
        CoroutineScope(Dispatchers.Main).launch { listener(data) }
    }

    /**
     * Caches the store's SKU details for the paywalls' SKUs that are not cached yet.
     */
    internal suspend fun fetchAndCacheSkuDetailsIfRequired(paywalls: List<Paywall>) {
        // One uncached SKU in any paywall fetches the SKUs for all the paywalls; putAll then
        // replaces cached entries with the same id.
        val missing = paywalls.any { paywall -> paywall.skus.any { !StateCache.skuById.containsKey(it.skuRefId) } }
        if (missing) {
            StateCache.skuById.putAll(strategy.fetchSkus(paywalls))
        }
    }

    /**
     * Keeps the store's current purchases, with any proxy purchase, and re-validates the
     * entitlements they hold.
     */
    internal fun onPurchasesAvailable(purchases: List<Purchase>) {
        // Proxy purchases are not in the store's list, so they are taken out before the clear and
        // added back after it, while store purchases replace the old ones whole.
        val proxyPurchases = StateCache.purchases.filter { it.purchaseToken == "PROXY_TOKEN" }
        StateCache.purchases.clear()
        StateCache.purchases.addAll(purchases)
        StateCache.purchases.addAll(proxyPurchases)
        // Validation runs only once the list holds both store and proxy purchases.
        com.mirivan.entitlement.NamiEntitlementManager.validate()
    }

    internal fun onEntitlementActivatedByPurchase(isProxyPurchase: Boolean) {
        NamiLogger.debug("Entitlement activated by ${if (isProxyPurchase) "a proxy" else "a store"} purchase")
        notify(NamiPurchaseState.PURCHASED)
    }

    internal fun clearPurchaseCache() {
        // Proxy purchases are cleared along with store purchases.
        StateCache.purchases.clear()
    }
}
