/*
 * Declares the purchase operations that NamiPurchaseManager delegates to. On each call,
 * NamiPurchaseManager picks a Play Billing handler or a bypass-store strategy from the settings.
 */
package billing

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.mirivan.api.model.Paywall
import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType

/**
 * Purchase operations; the suspend functions complete with their result.
 */
interface PurchaseManager {
    fun startPurchase(activity: Activity, sku: String, presentAsOffer: Boolean)

    fun selectSku(sku: String)

    fun getPurchases(): List<NamiPurchase>

    /**
     * NamiPurchaseManager merges the result into StateCache.skuById, which is looked up by SKU ref
     * id, so keys must be ref ids.
     */
    suspend fun fetchSkus(localPaywalls: List<Paywall>): Map<String, NamiSKU>

    fun restorePurchases()

    suspend fun processPurchase(purchase: Purchase, skuType: NamiSKUType): ValidatePurchaseResult

    suspend fun syncPurchases()

    fun recordPurchase(purchases: NamiPurchase)

    fun setSandboxMode(value: Boolean)
}
