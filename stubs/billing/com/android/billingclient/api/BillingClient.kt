// Stand-in for Google Play Billing's client (com.android.billingclient), which no registry here
// serves. It acts as a store that answers unpaid: the connection succeeds at once, SKU queries
// answer from the details registered with PlayStoreStandIn, no purchases are owned, and a billing
// flow ends without a purchase unless a test's own call to PlayStoreStandIn.payNext paid for it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The stand-in's store: what it sells and what a test's own call has paid for. */
object PlayStoreStandIn {
    internal val skuDetails = mutableMapOf<String, SkuDetails>()
    internal val delivered = mutableListOf<Purchase>()
    private val paidSkus = mutableMapOf<String, String>()
    private var tokens = 0

    /** The parameters of the last billing flow launched. */
    var lastFlow: BillingFlowParams? = null
        internal set

    fun register(details: SkuDetails) {
        skuDetails[details.sku] = details
    }

    /**
     * Only a test calls this: the next billing flow for [sku] ends in a purchase, which carries
     * the purchase token returned here.
     */
    fun payNext(sku: String): String {
        tokens++
        return "standin-token-$sku-$tokens".also { paidSkus[sku] = it }
    }

    fun reset() {
        skuDetails.clear()
        delivered.clear()
        paidSkus.clear()
        lastFlow = null
    }

    internal fun checkout(sku: String): Purchase? {
        val token = paidSkus.remove(sku) ?: return null
        val json = org.json.JSONObject()
            .put("orderId", "GPA.STANDIN-${token.substringAfterLast('-')}")
            .put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 1)
            .put("purchaseToken", token)
            .put("acknowledged", false)
            .put("autoRenewing", skuDetails[sku]?.type == BillingClient.SkuType.SUBS)
        return Purchase(json.toString(), "").also { delivered.add(it) }
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * This call is ignored here, and build() checks neither it nor a listener, unlike Play
         * Billing, whose build() throws without them.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    /**
     * Answers setup at once on the caller's thread and never reports a disconnection, unlike Play
     * Billing, which answers asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /** Ends the flow at once through the PurchasesUpdatedListener, as the user's answer would. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        PlayStoreStandIn.lastFlow = params
        val purchase = PlayStoreStandIn.checkout(params.skuDetails.sku)
        Handler(Looper.getMainLooper()).post {
            if (purchase != null) {
                listener?.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
            } else {
                listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return result(BillingResponseCode.OK)
    }

    internal fun owned(skuType: String) =
        PlayStoreStandIn.delivered.filter { PlayStoreStandIn.skuDetails[it.skus[0]]?.type == skuType }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        internal fun result(code: Int, message: String = "") =
            BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = BillingClient.BillingResponseCode.OK
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
