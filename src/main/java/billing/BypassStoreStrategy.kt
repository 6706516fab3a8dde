/*
 * Acts as a PurchaseManager that never contacts a store. fetchSkus builds zero-priced SkuDetails
 * for every paywall SKU, registers them in StateCache, merges in what BillingManager returns,
 * saves any stored proxy purchase, and then revalidates entitlements. startPurchase shows a bottom
 * sheet built from the SKU's price and period. getPurchases reports the single stored bypass
 * purchase while it is unexpired. processPurchase reports success without any server call.
 * Selecting SKUs, sandbox mode and recording purchases do nothing.
 */
package billing

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.config.NamiLogger
import app.metrics.store.StateCache
import app.model.ApiSuccessResponse
import analytics.skuTypeToString
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.model.Paywall
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.ProxyPurchase
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import com.mirivan.paywall.SubscriptionPeriod
import org.json.JSONObject
import java.util.Currency
import java.util.Date
import java.util.Locale

internal class BypassStoreStrategy: PurchaseManager {
    override suspend fun syncPurchases() {
    }

    override fun selectSku(skuRefId: String) {
        //no-op
    }

    override fun startPurchase(
        act: Activity,
        skuRefId: String,
        sandboxMode: Boolean
    ) {
        // The bottom sheet needs a supportFragmentManager, so plain Activities are logged and
        // ignored.
        val activity = act as? FragmentActivity
        if (activity == null) {
            NamiLogger.debug("Couldn't cast Activity to FragmentActivity. Can't launch purchase")
            return
        }

        val sku = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)
        val priceRaw = sku.skuDetails.price
        // A blank price falls back to "$0.00"; the price is also the format argument for the
        // duration label below.
        val price = priceRaw.takeUnless { it.isBlank() } ?: "$0.00"
        // Only the quarterly, half-year and annual codes get their own label; any other code falls
        // back to nami_5_min.
        val duration = when (sku.skuDetails.subscriptionPeriod) {
            SubscriptionPeriod.QUARTERLY.code -> R.string.nami_10_min
            SubscriptionPeriod.HALF_YEAR.code -> R.string.nami_15_min
            SubscriptionPeriod.ANNUAL.code -> R.string.nami_30_min
            else -> R.string.nami_5_min
        }.let { resId -> act.getString(resId, price) }

        // The clear option is offered only when getPurchases finds an unexpired bypass purchase.
        val clearBoxVisible = getPurchases().isNotEmpty()

        BypassPurchaseBottomSheet()
            .apply {
                arguments =
                    Bundle().apply {
                        putString("bundle_key_sku_ref_id", skuRefId)
                        putString("bundle_key_duration_label", duration)
                        putString("bundle_key_price", price)
                        putBoolean("bundle_key_clear_box_visible", clearBoxVisible)
                    }
            }.show(activity.supportFragmentManager, BypassPurchaseBottomSheet::class.java.simpleName)
    }

    override fun setSandboxMode(sandboxMode: Boolean) {
        //no-op
    }

    /**
     * Returns at most one purchase: the stored one with the fixed bypass transaction id, if it
     * expires now or later. An expired one is removed from both the settings store and the
     * repository, while one with no expiry is neither returned nor removed.
     */
    override fun getPurchases(): List<NamiPurchase> {
        val pList = mutableListOf<NamiPurchase>()
        var purchase = Nami.refs.purchaseRepository.loadNamiPurchases().firstOrNull { it.transactionIdentifier == "BPS-GPA.0000-0000-0000-00000" }
        purchase?.expires?.let {
            if (it.time >= Date().time) {
                pList.add(purchase!!)
            } else {
                Nami.refs.settingsStore.clearProxyPurchase()
                purchase?.let {
                    Nami.refs.purchaseRepository.apply {
                        // Removes the first element equal to the expired purchase and saves the
                        // rest as a set.
                        saveNamiPurchases(
                            loadNamiPurchases().toMutableList().apply { remove(purchase!!) }.toSet()
                        )
                    }
                }
            }
        }
        NamiLogger.debug("BypassStoreStrategy.activePurchases() complete. Returning ${pList.size} results"
        )
        return pList
    }

    @ExperimentalStdlibApi
    override suspend fun fetchSkus(paywalls: List<Paywall>): Map<String, NamiSKU> = mutableMapOf<String, NamiSKU>().apply {
        val paywallSkus = mutableMapOf<String, NamiSKU>()

        for (paywall in paywalls) {
            val skuDetailsPrep = mutableMapOf<String, SkuDetails>()
            val skus = buildMap {
                for (sku in paywall.skus) {
                    // Currency.getInstance throws IllegalArgumentException when the default locale
                    // has no supported country.
                    val currency = Currency.getInstance(Locale.getDefault())
                    val skuDetails = SkuDetails(
                        JSONObject().run {
                            put("productId", sku.skuRefId)
                            put("price", "$0.00")
                            put("description", "Bypass Store 1 Week for $0.00")
                            put("title", sku.name)
                            put("type", sku.namiSkuType.skuTypeToString())
                            // The period is picked at random on every fetch, so the duration label
                            // in startPurchase can change between fetches.
                            put("subscriptionPeriod", SubscriptionPeriod.values().random().code)
                            put("price_currency_code", currency.currencyCode)
                            toString()
                        }
                    )

                    // A skuRefId repeated within or across paywalls keeps the last SKU built.
                    put(sku.skuRefId, NamiSKU(sku, skuDetails))

                    skuDetailsPrep[sku.skuRefId] = skuDetails
                }
            }

            paywallSkus.putAll(skus)

            // update "registry"
            StateCache.skuDetailsById.putAll(skuDetailsPrep)
            StateCache.skusByPaywall[paywall.id] = skus
        }

        putAll(paywallSkus)
        putAll(BillingManager.fetchSkuDetailsForPaywalls(paywalls))

        val proxyPurchase: ProxyPurchase? = Nami.refs.settingsStore.getProxyPurchase()
        // It is saved before validate so the entitlement check sees the proxy purchase.
        proxyPurchase?.toPurchase()?.let {
            Nami.refs.purchaseRepository.savePurchase(it, NamiPurchaseSource.UNKNOWN)
        }

        NamiEntitlementManager.validate()
    }

    override fun restorePurchases() {
        Nami.refs.settingsStore.clearProxyPurchase()
    }

    override fun recordPurchase(namiPurchase: NamiPurchase) {
        //no-op
    }

    override suspend fun processPurchase(
        purchase: Purchase,
        skuType: NamiSKUType
    ): ValidatePurchaseResult {
        // Always succeeds with an empty response body, and no validation takes place.
        return ValidatePurchaseSuccess(namiSKUType = skuType, purchase = purchase, apiResponse = ApiSuccessResponse(""))
    }
}
