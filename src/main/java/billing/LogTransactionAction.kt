/*
 * Builds a TransactionRequest from the Nami purchase, the store purchase and the SKU's store
 * details, then posts it on an IO coroutine without making the caller wait. The post is wrapped as
 * a flow, its HTTP errors go through HttpErrorMapper, and DeviceIdRepairFlow wraps that with the
 * session refresher; single() then expects exactly one emitted value. Nothing is returned to the
 * caller.
 */
package billing

import app.config.SessionTracker
import app.metrics.store.StateCache
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.api.request.TransactionRequest
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch

/**
 * Posts a purchase to the server as a transaction of the current session.
 */
internal object LogTransactionAction {
    fun log(namiPurchase: NamiPurchase, purchase: Purchase, entitlementRefIds: List<String>) {
        val refs = Nami.refs
        val sku = NamiPurchaseManager.getNamiSKUBySkuRefId(namiPurchase.skuId)
        val details = sku.skuDetails
        // Micros become units, so 4_990_000 gives "4.99". An empty currency code or subscription
        // period is sent as null, and both transaction ids take the store order id.
        val request = TransactionRequest(
            currency = details.priceCurrencyCode.ifEmpty { null },
            amount = (details.priceAmountMicros / 1_000_000.0).toString(),
            impressionId = StateCache.impressionId,
            sessionId = SessionTracker.currentSessionId ?: "",
            originalTransactionId = purchase.orderId,
            transactionId = purchase.orderId,
            source = namiPurchase.purchaseSource.name,
            skuRefId = sku.skuId,
            namiSkuType = sku.type,
            locale = Locale.getDefault().toString(),
            localizedDescription = namiPurchase.localizedDescription,
            entitlement = entitlementRefIds.firstOrNull(),
            subscriptionInterval = details.subscriptionPeriod.ifEmpty { null },
            purchaseDate = Date(purchase.purchaseTime).toInstant().toString(),
            expires = namiPurchase.expires?.toInstant()?.toString()
        )
        // refs is read before the launch, on the calling thread. A missing stored device id is
        // sent as an empty string.
        CoroutineScope(Dispatchers.IO).launch {
            DeviceIdRepairFlow(
                ResponseMappingFlow(flow {
                    emit(refs.namiService.postTransaction(refs.appPlatformId, refs.settingsStore.deviceId ?: "", request))
                }).catch(HttpErrorMapper()),
                refs.sessionRefresher
            ).single()
        }
    }
}
