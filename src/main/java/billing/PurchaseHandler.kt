/*
 * Implements the purchase manager on top of Google Play Billing: it starts purchases with optional
 * subscription replacement, lists stored and proxy purchases, records purchases into the
 * entitlement cache and validates active purchases with the server. startPurchase reads shared
 * state from StateCache (paywalls, SKU details, the purchase callback) and launches the billing
 * flow. syncPurchases walks the active purchases in order and validates each one through
 * processPurchase. Once the last index is reached, onPurchaseBatchDone acts on the failures
 * collected along the way. recordPurchase updates StateCache.activePurchasesByEntitlement and
 * clears the stored proxy purchase.
 */
package billing

import android.app.Activity
import app.config.NamiLogger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.api.model.Paywall
import com.mirivan.api.request.PurchaseValidationRequest
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch
import app.model.ApiErrorResponse
import app.model.ApiSuccessResponse
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.model.parseAppConfigId
import app.metrics.store.StateCache

internal class PurchaseHandler : PurchaseManager {

    override fun startPurchase(act: Activity, skuRefId: String, passiveMode: Boolean) {
        NamiLogger.info("Initiating purchase with $skuRefId")
        // The NamiSKU looked up here is only used later, to check that replacement applies to a
        // subscription.
        val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)

        // Get the active purchases and entitlements to determine if this is an upgrade or replace
        val activePurchases = NamiPurchaseManager.activePurchases(true)
        val activeEntitlements = NamiEntitlementManager.activeEntitlements()

        // First active purchase the new SKU can replace, paired with the proration mode to use
        val paywalls = StateCache.appConfig?.paywalls
        // For each active purchase, this searches every paywall SKU for the new skuRefId. A pair
        // is produced only when the new SKU's entitlement set equals the active entitlement ids
        // and both prices are known, and it is dropped unless the new SKU is a subscription. For
        // example, with entitlements {a} on both sides, 5,000,000 micros against 3,000,000 outside
        // a trial gives IMMEDIATE_AND_CHARGE_PRORATED_PRICE. Equal prices give DEFERRED.
        val oldPurchaseInfo = activePurchases.firstNotNullOfOrNull { activePurchase ->
            paywalls?.flatMap { it.skus }?.firstOrNull {
                it.skuRefId == skuRefId }?.let { purchasedSKU ->
                val purchasedEntitlementIds = purchasedSKU.entitlements.toSet()
                val activeEntitlementIds = activeEntitlements.map { it.namiId }.toSet()
                // This is a set comparison, so order and duplicates are ignored: {a,b} matches
                // {b,a}, but {a} does not match {a,b}.
                if (purchasedEntitlementIds == activeEntitlementIds) {
                    val customerJourneyRepository = Nami.refs.customerJourneyRepository

                    val newSKUDetails = StateCache.skuDetailsById[skuRefId]
                    // The price is compared against the first SKU of the active purchase only.
                    val activeSKUDetails = StateCache.skuDetailsById[activePurchase.skus[0]]
                    val prorationMode = if (newSKUDetails != null) {
                        if (activeSKUDetails != null) {
                            val isPriceIncrease = newSKUDetails.priceAmountMicros > activeSKUDetails.priceAmountMicros

                            when {
                                // Same or lower price: replace at the end of the billing period
                                !isPriceIncrease -> BillingFlowParams.ProrationMode.DEFERRED

                                // Higher price outside a trial: charge the prorated price immediately
                                customerJourneyRepository.getCustomerJourneyState()?.inTrialPeriod != true ->
                                    BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE

                                // Higher price during a trial: replace immediately without proration
                                else -> BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // A missing price on either side yields null, so this active purchase is
                    // skipped and the search moves on to the next one.
                    prorationMode?.let {
                        Pair(activePurchase, it)
                    }
                } else {
                    null
                }
            }
        }?.takeIf {
            // Upgrades/downgrades or replacements only apply to subscriptions
            namiSKU.type == NamiSKUType.SUBSCRIPTION
        }

        // Get the Google Play skuDetails. Exit if no match is found
        val skuDetails = StateCache.skuDetailsById[skuRefId] ?: run {
            // Without Play SKU details the flow cannot be launched. The caller's callback gets an
            // ITEM_UNAVAILABLE failure, and the method returns before building any parameters.
            NamiLogger.error("There is no Google Play Managed SKU that matches: $skuRefId")
            StateCache.purchaseCallback?.get()?.invoke(
                    NamiPurchaseCompleteResult(
                            false,
                            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                            BillingManager.getErrorMessage(
                                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                            )
                    )
            )
            // The callback is dropped after reporting the failure.
            StateCache.purchaseCallback = null
            return
        }

        // Create and launch billing flow.
        BillingFlowParams.newBuilder().apply {
            // Update parameters are set only when a replaceable purchase was found, carrying that
            // purchase's token and the chosen proration mode.
            oldPurchaseInfo?.also {
                setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(it.first.purchaseToken)
                                .setReplaceSkusProrationMode(it.second)
                                .build()
                )
            }
        }.setSkuDetails(skuDetails).build().apply {
            // The BillingResult returned by launchBillingFlow is not inspected here.
            BillingManager.billingClient.launchBillingFlow(act, this)
        }
    }

    override fun selectSku(skuRefId: String) {
        // A new IO scope is created on each call and is not tied to any lifecycle, so selectSku
        // returns before the sync task runs.
        CoroutineScope(Dispatchers.IO).launch {
                PurchaseSyncTask(skuRefId)()
        }
    }

    override fun getPurchases(): List<NamiPurchase> {
        val purchases = mutableListOf<NamiPurchase>()
        // Purchases loaded from the repository come first; a proxy purchase, if present, is
        // appended after them.
        purchases.addAll(Nami.refs.purchaseRepository.loadNamiPurchases())
        val proxyPurchase = Nami.refs.settingsStore.getProxyPurchase()
        proxyPurchase?.toPurchase()?.let { latestPurchase ->
            val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(latestPurchase.skus[0])
            purchases.add(
                    NamiPurchase(
                            0,
                            Date(proxyPurchase.expires),
                            proxyPurchase.purchaseSource,
                            false,
                            namiSKU.skuId,
                            latestPurchase.orderId,
                            namiSKU.skuDetails!!.description
                    )
            )
        }
        return purchases
    }

    override fun restorePurchases() {
        // Restoring only clears the stored proxy purchase; no query is made to the billing client
        // here.
        Nami.refs.settingsStore.clearProxyPurchase()
    }

    override suspend fun fetchSkus(paywalls: List<Paywall>): Map<String, NamiSKU> = BillingManager.fetchSkuDetailsForPaywalls(paywalls)

    override suspend fun syncPurchases() {
        // The list is mutable because onPurchaseBatchDone removes failed purchases from this same
        // list once the last one has been checked.
        val activePurchases = NamiPurchaseManager.activePurchases(true).toMutableList()
        val validatedPurchases = mutableListOf<Purchase>()
        if (activePurchases.isEmpty()) {
            return
        }
        activePurchases.count().takeIf { it > 0 }?.let {
            // Purchases are validated one at a time; each call suspends until its server response
            // arrives. The index tells onPurchaseBatchDone when the last one is done: with three
            // purchases, only i = 2 triggers it.
            for (i in 0 until it) {
                processPurchase(activePurchases[i], i, validatedPurchases, activePurchases)
            }
        }
    }

    override fun recordPurchase(namiPurchase: NamiPurchase) {
        // Only entitlements whose related SKUs include the purchase's skuId are touched. If none
        // match, nothing changes, and the proxy purchase is not cleared either.
        for (entitlement in NamiEntitlementManager.entitlements.filter {
            it.relatedSKUs.any { it.skuId == namiPurchase.skuId }
        }) {
            // The purchases to replace come from the entitlement's own active list. Removing them
            // from the cached set depends on equality between those objects.
            val samePurchases = entitlement.activePurchases.filter {
                it.skuId == namiPurchase.skuId
            }
            // Replace the cached purchases of the same SKU with this one and store the set
            // for the entitlement back into the purchase cache.
            (StateCache.activePurchasesByEntitlement[entitlement.referenceId] ?: mutableSetOf()).apply {
                for (purchase in samePurchases) {
                    remove(purchase)
                }
                Nami.refs.settingsStore.clearProxyPurchase()
                add(namiPurchase)
                StateCache.activePurchasesByEntitlement[entitlement.referenceId] = this
            }
        }
    }

    override fun setSandboxMode(sandboxModeEnabled: Boolean) {
        // Only disabling sandbox mode has an effect, notifying PURCHASED; enabling it does
        // nothing.
        if (!sandboxModeEnabled) {
            NamiPurchaseManager.notify(NamiPurchaseState.PURCHASED)
        }
    }

    /**
     * Sends the purchase to the server for validation and returns the result of the check.
     *
     * @return  [ValidatePurchaseSuccess] with the [ApiSuccessResponse] or
     *          [ValidatePurchaseFailure] with the [ApiErrorResponse]
     */
    override suspend fun processPurchase(purchase: Purchase, skuType: NamiSKUType): ValidatePurchaseResult {
        val purchaseToken = purchase.purchaseToken
        val sku = purchase.skus[0]
        // The SKU type is sent as its lowercased enum name, for example SUBSCRIPTION becomes
        // "subscription".
        val type = skuType.name.lowercase()
        return PurchaseValidationRequest(purchaseToken, sku, type).run {
            val refs = Nami.refs
            // The inner flow emits exactly one postPurchaseToken response. It is wrapped for
            // response mapping, HTTP error mapping and device-id repair with the session
            // refresher. single() then requires exactly one emitted value.
            Nami.refs.sessionRefresher.let { sessionRefresher ->
                DeviceIdRepairFlow(
                        ResponseMappingFlow(
                                flow {
                                    emit(
                                            refs.namiService.postPurchaseToken(
                                                    refs.appPlatformId,
                                                    refs.settingsStore.deviceId,
                                                    this@run
                                            )
                                    )
                                }
                        ).catch(
                                HttpErrorMapper()
                        ),
                        sessionRefresher
                )
            }.single().run {
                // Any response that is neither a success nor an error is reported as a failure
                // with a default ApiErrorResponse.
                when (this) {
                    is ApiSuccessResponse -> ValidatePurchaseSuccess(skuType, purchase, this)
                    is ApiErrorResponse -> ValidatePurchaseFailure(this)
                    else -> ValidatePurchaseFailure(ApiErrorResponse())
                }
            }
        }
    }

    suspend fun processPurchase(
        purchase: Purchase,
        purchaseIndex: Int,
        validatedPurchases: MutableList<Purchase>,
        activePurchases: MutableList<Purchase>
    ) {
        // The SKU type used for validation comes from looking up the purchase's first SKU id.
        when (val result = processPurchase(
                purchase,
                NamiPurchaseManager.getNamiSKUBySkuRefId(purchase.skus[0]).type
        )) {
            is ValidatePurchaseFailure -> {
                NamiLogger.debug("${purchase.skus[0]} purchase is invalid")
                // Failed purchases are collected in validatedPurchases, and onPurchaseBatchDone
                // later removes them from the active list.
                validatedPurchases.add(purchase)
                onPurchaseBatchDone(
                        purchaseIndex,
                        validatedPurchases,
                        activePurchases
                )
            }
            is ValidatePurchaseSuccess -> {
                NamiLogger.info("${purchase.skus[0]} purchase is valid")
                // The batch check runs before parseAppConfigId, so for the last purchase the
                // follow-up happens first; the parsed value is not used here.
                onPurchaseBatchDone(
                        purchaseIndex,
                        validatedPurchases,
                        activePurchases
                )
                result.apiResponse.parseAppConfigId()
            }
        }
    }

    fun onPurchaseBatchDone(
            purchaseIndex: Int,
            validatedPurchases: MutableList<Purchase>,
            activePurchases: MutableList<Purchase>
    ) {
        // Nothing happens until the last index. activePurchases is not changed before then, so
        // lastIndex stays fixed during the loop. Example: with [p0,p1,p2] and p1 failing, the call
        // at index 2 removes p1 and passes [p0,p2] to onPurchasesAvailable. If every purchase
        // passes, validate() runs instead.
        if (purchaseIndex == activePurchases.lastIndex) {
            if (validatedPurchases.isNotEmpty()) {
                validatedPurchases.forEach {
                    activePurchases.remove(it)
                }
            }
            if (validatedPurchases.isNotEmpty()) {
                NamiPurchaseManager.onPurchasesAvailable(activePurchases)
            } else {
                NamiEntitlementManager.validate()
            }
        }
    }
}
