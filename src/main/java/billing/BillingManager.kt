/*
 * Manages one Google Play BillingClient connection. connect builds a client, sends purchase
 * updates to a handler and starts the connection; the connection listener then records readiness
 * and launches a purchase sync. SKU lookup groups a paywall's SKUs by type, queries Play once per
 * type, and caches the results in StateCache by paywall and by SKU id. getErrorMessage turns
 * billing response codes into localized text and reconnects on service failures. connect must run
 * before any method that reads the lateinit billingClient.
 */
package billing

import android.content.Context
import app.acknowledgePurchases
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.model.Paywall
import com.mirivan.api.model.SKU
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import app.config.NamiLogger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.metrics.store.StateCache

internal object BillingManager {

    /**
     * Responses with these codes get a contact-support suffix and are logged as errors in
     * getErrorMessage.
     */
    private val contactSupportCodes = listOf(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.DEVELOPER_ERROR)
    private val userCancelCodes = listOf(BillingClient.BillingResponseCode.USER_CANCELED)

    lateinit var billingClient: BillingClient
    private val purchaseListener = PurchasesUpdatedHandler()
    /**
     * Only connectionListener writes this flag, and isBillingReady reads it.
     */
    private var ready = false

    // Records the connection state and syncs purchases once the connection setup finishes
    private val connectionListener = BillingRetryListener { connected ->
        ready = connected
        // The sync launches every time the listener reports, whatever the connected value is.
        GlobalScope.launch {
            PurchaseSync.syncPurchases()
        }
    }

    fun connect(context: Context) {
        // Any earlier client is closed before it is replaced, so a second connect does not leave
        // two connections open.
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
        val newClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseListener).build()
        // The handler and the field both point at the new client before startConnection runs.
        purchaseListener.billingClient = newClient
        billingClient = newClient
        newClient.startConnection(connectionListener)
    }

    private suspend fun fetchPaywallSkus(paywall: Paywall): Map<String, NamiSKU> {
        // SKUs are grouped by type because each Play query takes a single SKU type; for example,
        // two subscriptions and one one-time item give two queries.
        val skusType = mutableMapOf<NamiSKUType, MutableList<SKU>>()
        paywall.skus.forEach {
            val skus = skusType[it.namiSkuType]
            if (skus != null) {
                skus.add(it)
            } else {
                skusType[it.namiSkuType] = mutableListOf(it)
            }
        }
        val fetchedSkus = mutableMapOf<String, NamiSKU>()
        skusType.forEach { fetchedSkus.putAll(fetchSkuDetailsForType(it)) }
        // A type whose query fails adds nothing, so the cached map for this paywall can be
        // partial.
        StateCache.skusByPaywall.put(paywall.id, fetchedSkus)
        return fetchedSkus
    }

    suspend fun fetchSkuDetailsForPaywalls(paywalls: List<Paywall>): Map<String, NamiSKU> {
        // This checks the client's live state rather than the ready flag; if connect was never
        // called, the lateinit access throws.
        if (!billingClient.isReady) {
            NamiLogger.error("Google Play Billing Connection is not available. A re-connection is required")
            return emptyMap()
        }
        val fetchedSkus = mutableMapOf<String, NamiSKU>()
        // Because of putAll, a SKU id that appears on several paywalls keeps the entry from the
        // last paywall.
        paywalls.forEach { fetchedSkus.putAll(fetchPaywallSkus(it)) }
        return fetchedSkus
    }

    private suspend fun fetchSkuDetailsForType(skuType: Map.Entry<NamiSKUType, List<SKU>>): Map<String, NamiSKU> {
        // Any type other than these two yields an empty map, and no query is made for it.
        val type = when (skuType.key) {
            NamiSKUType.ONE_TIME_PURCHASE -> BillingClient.SkuType.INAPP
            NamiSKUType.SUBSCRIPTION -> BillingClient.SkuType.SUBS
            else -> return emptyMap()
        }
        // Duplicate ids collapse in the set before the query is built.
        val skuRefIds = skuType.value.map { it.skuRefId }.toSet()
        val skuParams = SkuDetailsParams.newBuilder().setSkusList(skuRefIds.toList()).setType(type).build()
        val skuResultList = billingClient.querySkuDetails(skuParams)
        return if (skuResultList.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val namiSkus = mutableMapOf<String, NamiSKU>()
            val skuDetailsMap = mutableMapOf<String, SkuDetails>()
            skuType.value.forEach {
                // SKUs that Play did not return are skipped; a null details list skips all of
                // them.
                val details = skuResultList.skuDetailsList?.find { details -> details.sku == it.skuRefId } ?: return@forEach
                val namiSKU = NamiSKU(it, details)
                namiSkus[details.sku] = namiSKU
                skuDetailsMap[details.sku] = details
            }
            StateCache.skuDetailsById.putAll(skuDetailsMap)
            namiSkus
        }
        else {
            NamiLogger.error("Could not get a list of sku details from Google Play Billing\nCheck if sku exists in Nami Control Center\nCheck if managed SKU is active in Google Play Console")
            emptyMap()
        }
    }

    fun processCachedPurchases(cachedPurchases: List<Purchase>) {
        // When the client is not connected, the purchases are dropped without acknowledgement or
        // logging.
        if (!billingClient.isReady) {
            return
        }
        if (cachedPurchases.isNotEmpty()) {
            cachedPurchases.acknowledgePurchases(billingClient, skipThrow = true)
        }
    }

    /**
     * && binds tighter than ||, so this is true when an initialized Nami has bypassStore set, and
     * otherwise it follows the ready flag.
     */
    fun isBillingReady() = Nami.isInitialized() && Nami.refs.settings.bypassStore || ready

    fun getErrorMessage(responseCode: Int): String {
        val errorResource = when (responseCode) {
            BillingClient.BillingResponseCode.ERROR -> R.string.nami_error_occurred
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> R.string.nami_error_developer_error
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.nami_error_billing_unavailable
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.nami_error_feature_not_supported
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.nami_error_already_purchased
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> R.string.nami_error_occurred
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> R.string.nami_error_item_unavailable
            // Connection-related failures trigger a reconnect
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                // Building the message for these codes also replaces the client through connect.
                connect(Nami.refs.appContext)
                R.string.nami_error_service_unavailable
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> R.string.nami_error_user_canceled
            -999 -> R.string.nami_error_entitlement_not_activated
            else -> R.string.nami_error_unknown
        }
        val contextString = Nami.refs.appContext
        var errorMessage = contextString.getString(errorResource)
        // The log level depends on the code: contact-support codes log as error, user cancel as
        // warn, and all others as info, so DEVELOPER_ERROR gives "<developer text>, <contact
        // text>".
        if (contactSupportCodes.contains(responseCode)) {
            errorMessage += ", ${contextString.getString(R.string.nami_error_contact_nami)}"
            NamiLogger.error(errorMessage)
        } else if (userCancelCodes.contains(responseCode)) {
            NamiLogger.warn(errorMessage)
        } else {
            NamiLogger.info(errorMessage)
        }
        return errorMessage
    }
}
