// Stand-in for Google Play Billing's request and result types (com.android.billingclient), which
// no registry here serves, and the suspend calls that answer them from PlayStoreStandIn.
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails,
    val subscriptionUpdateParams: SubscriptionUpdateParams?
) {
    object ProrationMode {
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
        const val IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2
        const val IMMEDIATE_WITHOUT_PRORATION = 3
        const val DEFERRED = 4
    }

    class SubscriptionUpdateParams private constructor(val oldSkuPurchaseToken: String?, val prorationMode: Int) {
        class Builder internal constructor() {
            private var token: String? = null
            private var mode = 0
            fun setOldSkuPurchaseToken(token: String) = apply { this.token = token }
            fun setReplaceSkusProrationMode(mode: Int) = apply { this.mode = mode }
            fun build() = SubscriptionUpdateParams(token, mode)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var details: SkuDetails? = null
        private var update: SubscriptionUpdateParams? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { update = params }
        fun build() = BillingFlowParams(checkNotNull(details) { "SkuDetails must be set" }, update)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

private fun BillingClient.answer(code: Int) =
    BillingClient.result(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

/**
 * Never suspends or waits on a store service as the library's call does: it answers at once from
 * the details registered with PlayStoreStandIn, keeping only those of the asked type, and gives a
 * null list while disconnected.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val found = params.skusList.mapNotNull { PlayStoreStandIn.skuDetails[it] }
        .filter { it.type == params.skuType }
    return SkuDetailsResult(answer(BillingResponseCode.OK), if (isReady) found else null)
}

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult =
    PurchasesResult(answer(BillingResponseCode.OK), if (isReady) owned(skuType) else emptyList())

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = PlayStoreStandIn.delivered.firstOrNull { it.purchaseToken == params.purchaseToken }
        ?: return answer(BillingResponseCode.ITEM_NOT_OWNED)
    // Unlike the library, whose Purchase objects never change once made, this marks the very
    // Purchase held in PlayStoreStandIn.delivered, so one the app already got reads as
    // acknowledged too.
    purchase.isAcknowledged = true
    return answer(BillingResponseCode.OK)
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val consumed = PlayStoreStandIn.delivered.removeAll { it.purchaseToken == params.purchaseToken }
    return ConsumeResult(
        answer(if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED),
        params.purchaseToken
    )
}
