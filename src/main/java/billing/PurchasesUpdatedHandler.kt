/*
 * Receives purchase-flow updates from the billing client and routes them by response code. An OK
 * update with purchases is acknowledged through the attached billingClient, and no result is
 * dispatched here. An OK update without purchases dispatches a successful result. Any other code
 * notifies the purchase manager with a cancelled or failed state and then dispatches a failed
 * result.
 */
package billing

import app.acknowledgePurchases
import app.config.NamiLogger
import app.metrics.store.StateCache
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState

internal class PurchasesUpdatedHandler : PurchasesUpdatedListener {
    /**
     * This is set after construction. While it is null, purchases in an OK update are neither
     * acknowledged nor reported.
     */
    var billingClient: BillingClient? = null

    init {
        // Ensures StateCache is initialized
        StateCache.INSTANCE
    }

    // Main Google Play Billing Flow Purchase Updated listener handler
    override fun onPurchasesUpdated(result: BillingResult,
                               purchases: MutableList<Purchase>?) {
        NamiLogger.debug("onPurchasesUpdated's responseCode = ${result.responseCode}")
        val debugMessage = result.debugMessage
        if (debugMessage.isNotEmpty()) {
            NamiLogger.debug("PurchasesUpdatedListener - onPurchasesUpdated's debugMessage = " +
                    result.debugMessage)
        }
        val responseCode = result.responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                NamiLogger.debug("PurchasesUpdatedListener - purchases => " + purchases.size)
                billingClient?.let { billingClient ->
                    purchases.acknowledgePurchases(billingClient, false)
                }
            } else {
                // This is reported as successful so the stored callback is still answered even
                // though no purchases came back.
                NamiLogger.debug("PurchasesUpdatedListener - no purchases found with OK result")
                NamiPurchaseCompleteResult(
                    isSuccessful = true,
                    billingResponseCode = responseCode,
                    errorMessage = "Purchase flow was successful but no new purchase(s) available"
                ).dispatch()
            }
        } else {
            val errorMessage = BillingManager.getErrorMessage(responseCode)
            // Only USER_CANCELED maps to CANCELLED; every other non-OK code counts as FAILED.
            val purchaseState = if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                NamiPurchaseState.CANCELLED
            } else {
                NamiPurchaseState.FAILED
            }
            // The manager is notified before the completion result reaches the stored callback.
            NamiPurchaseManager.notify(
                purchaseState,
                errorMessage
            )
            NamiPurchaseCompleteResult(
                isSuccessful = false,
                billingResponseCode = responseCode,
                errorMessage = errorMessage
            ).dispatch()
        }
    }
}
