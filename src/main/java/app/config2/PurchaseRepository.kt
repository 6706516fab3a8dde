package app.config2

import app.metrics.store.SessionStore
import app.toNamiPurchase
import com.android.billingclient.api.Purchase
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseJsonAdapter
import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.Moshi

/**
 * The purchases the SDK has recorded, kept as a set of JSON texts in the session store.
 */
internal class PurchaseRepository(
    private val prefsDao: SessionStore,
    private val moshi: Moshi
) {
    fun loadNamiPurchases(): List<NamiPurchase> {
        val adapter = NamiPurchaseJsonAdapter(moshi)
        // A missing set gives an empty list; entries the adapter reads as null are dropped.
        return prefsDao.getPurchaseJsonSet()?.mapNotNull { adapter.fromJson(it) } ?: emptyList()
    }

    fun saveNamiPurchases(purchases: Set<NamiPurchase>) {
        val adapter = NamiPurchaseJsonAdapter(moshi)
        // The stored set is replaced whole; purchases that write the same JSON text collapse into
        // one entry.
        prefsDao.setPurchaseJsonSet(purchases.map { adapter.toJson(it) }.toSet())
    }

    /**
     * Records a store purchase and returns the purchase as the SDK keeps it.
     */
    fun savePurchase(purchase: Purchase, source: NamiPurchaseSource): NamiPurchase {
        val namiPurchase = purchase.toNamiPurchase(source)
        addPurchase(purchase, namiPurchase)
        return namiPurchase
    }

    /**
     * Records a purchase, replacing an earlier record of the same order.
     */
    fun addPurchase(purchase: Purchase, namiPurchase: NamiPurchase) {
        // Matching is on the store order id alone; the SKU is not compared, unlike
        // NamiPurchaseManager.addToPurchaseHistory.
        val others = loadNamiPurchases().filter { it.transactionIdentifier != purchase.orderId }
        saveNamiPurchases((others + namiPurchase).toSet())
    }
}
