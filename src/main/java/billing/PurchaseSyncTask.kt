/*
 * Passes each active purchase that includes the given SKU to handlePendingPurchase, using
 * BillingManager's current client.
 */
package billing

import app.handlePendingPurchase
import com.mirivan.billing.NamiPurchaseManager

internal class PurchaseSyncTask(private val sku: String) {

    suspend operator fun invoke() {
        NamiPurchaseManager.activePurchases(true).forEach {
            if (it.skus.contains(sku)) {
                handlePendingPurchase(BillingManager.billingClient, it)
            }
        }
    }
}
