/*
 * Rebuilds the saved purchase list from the purchases the billing client currently reports. Then,
 * on the main thread, it saves that list and passes the raw purchases to the purchase manager and
 * the billing manager.
 */
package billing

import app.BillingQueries
import app.toNamiPurchase
import com.mirivan.Nami
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.paywall.NamiPurchaseSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PurchaseSync {
    suspend fun syncPurchases() {
        val purchases = BillingQueries.queryAllPurchases(BillingManager.billingClient)

        val namiPurchases = mutableSetOf<NamiPurchase>()

        val proxyPurchases = Nami.refs.purchaseRepository.loadNamiPurchases()

        // A saved record with this fixed transaction id is kept even though the store never
        // reports it.
        proxyPurchases
            .firstOrNull { it.transactionIdentifier == "BPS-GPA.0000-0000-0000-00000" }
            ?.let { namiPurchases.add(it) }

        namiPurchases.addAll(purchases.map {
            // Each store purchase gets its source by matching its order id against the previously
            // saved records; unmatched purchases get UNKNOWN.
            val purchaseSource = proxyPurchases.firstOrNull { proxyPurchase ->
                proxyPurchase.transactionIdentifier == it.orderId
            }?.purchaseSource ?: NamiPurchaseSource.UNKNOWN
            it.toNamiPurchase(purchaseSource)
        }.toSet())

        withContext(Dispatchers.Main) {
            Nami.refs.purchaseRepository.saveNamiPurchases(namiPurchases)
            NamiPurchaseManager.onPurchasesAvailable(purchases)
            BillingManager.processCachedPurchases(purchases)
        }
    }
}
