/*
 * Validates unacknowledged Play purchases and finishes them according to their SKU type, reporting
 * results through dispatch and NamiPurchaseManager.notify. One-time purchases are saved and
 * reported as pending. Subscriptions are acknowledged, saved, their entitlements activated and the
 * device response applied. Both paths replace the shared StateCache.purchases list with a fresh
 * billing query and keep any entries that carry the proxy token. toNamiPurchase maps a Play
 * purchase to a NamiPurchase through its first SKU.
 */
package app

import billing.dispatch
import billing.ValidatePurchaseFailure
import billing.ValidatePurchaseSuccess
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.mirivan.Nami
import com.mirivan.api.request.RequestOrigin
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKUType
import app.config.NamiLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.ApiSuccessResponse
import app.model.handleDeviceResponse
import app.metrics.store.StateCache

/**
 * Returns at once because each qualifying purchase is handled in its own coroutine. When skipThrow
 * is true, validation failures are only logged and no result is dispatched.
 */
internal fun List<Purchase>.acknowledgePurchases(billingClient: BillingClient, skipThrow: Boolean) {
    NamiLogger.debug("Attempting to acknowledge purchase(s)")

    // skip purchases that carry the proxy token
    val filteredPurchases = this.filter { it.purchaseToken != "PROXY_TOKEN" }

    filteredPurchases.forEach { purchase ->
        if ((purchase.purchaseState == Purchase.PurchaseState.PURCHASED) && !purchase.isAcknowledged) {
            NamiLogger.debug("Unacknowledged purchase found")
            // The scope is created per purchase and is not kept, so callers cannot wait for or
            // cancel this work.
            CoroutineScope(Dispatchers.IO).launch {
                // Only the first SKU of the purchase decides which type is validated.
                val skuType = NamiPurchaseManager.getNamiSKUBySkuRefId(purchase.skus[0]).type

                when (val result = NamiPurchaseManager.validatePurchase(purchase, skuType)) {
                    is ValidatePurchaseFailure -> {
                        NamiLogger.debug("Failed to validate purchase")
                        if (!skipThrow) {
                            // A failure result has success false and code 0, and carries the
                            // server's error message.
                            val completeResult = NamiPurchaseCompleteResult(false, 0, "Purchase validation failed with error => ${result.apiResponse.errorMessage}")
                            completeResult.dispatch()
                        }
                    }
                    is ValidatePurchaseSuccess -> {
                        when (result.namiSKUType) {
                            // One-time purchases are not acknowledged on this path; they are saved
                            // and reported as pending.
                            NamiSKUType.ONE_TIME_PURCHASE -> handlePendingPurchase(billingClient, result.purchase)
                            NamiSKUType.SUBSCRIPTION -> acknowledgeSubscription(billingClient, result.purchase, result.apiResponse)
                            else -> NamiLogger.debug("Unsupported skuType")
                        }
                    }
                }
            }
        }
    }
}

internal suspend fun handlePendingPurchase(client: BillingClient, purchase: Purchase) {
    val requestOrigin = StateCache.requestOrigin
    // USER maps to APPLICATION, and any other origin, including null, falls back to NAMI_PAYWALL.
    val purchaseSource = when (requestOrigin) {
        RequestOrigin.USER -> NamiPurchaseSource.APPLICATION
        else -> null
    } ?: NamiPurchaseSource.NAMI_PAYWALL

    Nami.refs.purchaseRepository.savePurchase(purchase, purchaseSource)
    // The purchase is saved before the query, so the cache is refreshed with whatever the billing
    // client reports afterwards.
    val queryResults = BillingQueries.queryAllPurchases(client)
    cleanupPurchaseCache(queryResults)
    val result = NamiPurchaseCompleteResult(true, 0, null)
    result.dispatch()
    // Listeners get the success result before the PENDING state notification.
    NamiPurchaseManager.notify(NamiPurchaseState.PENDING)
}

internal suspend fun consumeOneTimePurchase(purchase: Purchase, billingClient: BillingClient) {
    val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

    val consumeResult: ConsumeResult = billingClient.consumePurchase(consumeParams)

    // Only OK is handled; any other response code produces no log and no PURCHASED notification.
    when (consumeResult.billingResult.responseCode) {
        BillingClient.BillingResponseCode.OK -> {
            val message = "Purchase Order ${purchase.orderId} was consumed."
            NamiLogger.info(message)
            NamiPurchaseManager.notify(NamiPurchaseState.PURCHASED)
        }
    }
}

private suspend fun acknowledgeSubscription(billingClient: BillingClient, purchase: Purchase, apiResponse: ApiSuccessResponse<*>) {
    // The query runs before the acknowledgement, so the cache refresh below uses the purchase list
    // as it was before acknowledging.
    val queryResults = BillingQueries.queryAllPurchases(billingClient)
    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
    val ackPurchaseResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)

    if (ackPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
        NamiLogger.info("Purchase Order ${purchase.orderId} was acknowledged.")

        val requestOrigin = StateCache.requestOrigin
        val purchaseSource = when (requestOrigin) {
            RequestOrigin.USER -> NamiPurchaseSource.APPLICATION
            else -> null
        } ?: NamiPurchaseSource.NAMI_PAYWALL

        // The saved NamiPurchase is the input for entitlement activation and the transaction log
        // that follow.
        val namiPurchase = Nami.refs.purchaseRepository.savePurchase(purchase, purchaseSource)
        cleanupPurchaseCache(queryResults)

        // The result carries the acknowledgement's response code, which is OK on this branch.
        val result = NamiPurchaseCompleteResult(true, ackPurchaseResult.responseCode, null)
        val entitlementIds = NamiEntitlementManager.activateEntitlementByPurchase(namiPurchase)

        // Each activated entitlement gets the same wall-clock timestamp in milliseconds.
        entitlementIds.forEach { entitlementId ->
            Nami.refs.settingsStore.putTimestamp(entitlementId, System.currentTimeMillis())
        }

        NamiPurchaseManager.logTransaction(namiPurchase, purchase, entitlementIds)
        // The validation response is the device answer; it is applied (entitlements, journey
        // state) before the success result is dispatched.
        apiResponse.handleDeviceResponse()
        result.dispatch()
    } else {
        // On failure nothing is saved, the cache is left as is, and no result is dispatched.
        NamiLogger.debug("Couldn't acknowledge subscription for ${purchase.skus[0]}.")
    }
}

/**
 * Proxy-token entries are captured before the clear, otherwise they would be lost, and are
 * appended after the new list. For example, a cache of [A, P] with P proxy and a new list [B, C]
 * becomes [B, C, P].
 */
private fun cleanupPurchaseCache(newPurchases: List<Purchase>) {
    // purchases carrying the proxy token survive the cache refresh
    val proxyUpgradePurchases = StateCache.purchases.filter { it.purchaseToken == "PROXY_TOKEN" }
    StateCache.purchases.clear()
    StateCache.purchases.addAll(newPurchases)
    StateCache.purchases.addAll(proxyUpgradePurchases)
    NamiLogger.debug("cleanupPurchaseCache")
    NamiLogger.debug(StateCache.purchases.toString())
}

/**
 * The transaction identifier is the Play order id, and the description comes from the matched
 * SKU's details.
 */
internal fun Purchase.toNamiPurchase(namiPurchaseSource: NamiPurchaseSource): NamiPurchase {
    val namiSku = NamiPurchaseManager.getNamiSKUBySkuRefId(this.skus[0])
    val orderId = this.orderId
    val namiSkuId = namiSku.skuId
    val desc = namiSku.skuDetails.description

    return NamiPurchase(purchaseSource = namiPurchaseSource,
            skuId = namiSkuId,
            transactionIdentifier = orderId,
            localizedDescription = desc)
}
