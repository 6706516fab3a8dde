package app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.queryPurchasesAsync

internal object BillingQueries {
    /**
     * The purchases the store holds for this user, one-time purchases first; a type the store
     * cannot answer adds none.
     */
    suspend fun queryAllPurchases(client: BillingClient): List<Purchase> =
        listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS).flatMap { type ->
            val result = client.queryPurchasesAsync(type)
            // The two types are queried one after the other; only a non-OK response code is turned
            // into an empty list.
            if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) result.purchasesList else emptyList()
        }
}
