/*
 * Helpers that act on parsed API responses. handleDeviceResponse parses a successful device
 * response body and then updates the stored customer journey state, notifying its listener when
 * the state changed. When the response lists active entitlements, it merges them with the fresh
 * cached ones, trims the saved purchases to match, notifies the entitlement listener on change and
 * starts validation. parseAppConfigId pulls the "id" field from a response body.
 */
package app.model

import app.config.NamiLogger
import app.entitlement.EntitlementChangeCheck
import app.metrics.store.StateCache
import com.mirivan.Nami
import com.mirivan.api.response.ActiveEntitlement
import com.mirivan.api.response.DeviceResponse
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.entitlement.NamiEntitlementManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

fun ApiResponse<*>.handleDeviceResponse() {
    if (this is ApiSuccessResponse<*>) {
        // A body that is not a String fails the cast, and that is caught here together with JSON
        // errors, so the response is logged and ignored.
        val deviceResponse = try {
            Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter())
                .build()
                .adapter(DeviceResponse::class.java)
                .nullSafe()
                .lenient()
                .fromJson(body as String)
        } catch (jsonException: Exception) {
            NamiLogger.warn(DeviceResponse::class.java.toString() + " Response json parsing exception occurred!")
            null
        }

        if (deviceResponse != null) {
            val sharedPrefsRepo = Nami.refs.customerJourneyRepository
            val newState = deviceResponse.customerJourneyState

            // The stored state is read before the save below, and the listener runs on the main
            // thread when it differs from the new state.
            val oldState = sharedPrefsRepo.getCustomerJourneyState()
            GlobalScope.launch(Dispatchers.Main) {
                if (oldState != newState) {
                    NamiCustomerManager.onCustomerJourneyChangeListener?.invoke(newState)
                }
            }
            sharedPrefsRepo.saveCustomerJourneyState(deviceResponse.customerJourneyState)
            val newActiveEntitlements = deviceResponse.activeEntitlements
            // A null entitlement list leaves every entitlement and purchase cache untouched.
            if (newActiveEntitlements != null) {
                StateCache.INSTANCE.clear()

                // Clear purchase cache whenever an entitlement response is fetched
                NamiPurchaseManager.clearPurchaseCache()
                val entitlementDao = Nami.refs.settingsStore
                // Cached entitlements live for 15 minutes in development mode and 4 minutes
                // otherwise; for example, one stored 5 minutes ago (300000 ms) is kept in
                // development mode and removed otherwise.
                val entitlementsCacheTime = if (Nami.refs.settings.developmentMode) 15 * 60 * 1000L else 4 * 60 * 1000L

                val purchasesRepository = Nami.refs.purchaseRepository
                val onEntitlementChange = EntitlementChangeCheck.listener

                val cachedActiveEntitlements: ArrayList<ActiveEntitlement> = arrayListOf()
                val cachedEntitlements = entitlementDao.entitlements
                val currentTime = System.currentTimeMillis()

                // Fresh cached entitlements are collected for merging, and expired ones are
                // deleted from the store.
                cachedEntitlements?.forEach { cachedEntitlement ->
                    val timestamp = entitlementDao.getTimestamp(cachedEntitlement.referenceId)
                    if ((currentTime - timestamp) < entitlementsCacheTime) {
                        cachedActiveEntitlements.add(cachedEntitlement)
                    } else {
                        entitlementDao.remove(cachedEntitlement.referenceId)
                    }
                }

                // Server entitlements take precedence, and a cached one is added only when its
                // referenceId is absent; for example, server {A} and cached {A, B} give {A, B}.
                val updatedActiveEntitlements = newActiveEntitlements.toMutableList()
                cachedActiveEntitlements.forEach { activeEntitlement ->
                    val existingEntitlement =
                        updatedActiveEntitlements.find { it.referenceId == activeEntitlement.referenceId }
                    if (existingEntitlement == null) {
                        updatedActiveEntitlements.add(activeEntitlement)
                    }
                }

                val skuPurchases = purchasesRepository.loadNamiPurchases()
                val updatedSkuPurchases: MutableList<NamiPurchase> = arrayListOf()

                // Keeps only the first saved purchase whose skuId matches each entitlement's
                // skuRefId, and toSet drops repeats when two entitlements share a sku.
                updatedActiveEntitlements.forEach { activeEntitlement ->
                    val filteredPurchase =
                        skuPurchases.find { it.skuId == activeEntitlement.skuRefId }
                    filteredPurchase?.also { updatedSkuPurchases.add(it) }
                }
                purchasesRepository.saveNamiPurchases(updatedSkuPurchases.toSet())

                // The old ids come from the cache as it was read, expired entries included, and
                // are null when nothing was cached.
                val oldPurchaseRefIds = cachedEntitlements?.map { it.referenceId }?.toSet()
                val newPurchaseRefIds = updatedActiveEntitlements.map { it.referenceId }.toSet()
                val hasChanged = EntitlementChangeCheck.hasChanged(
                    oldActiveEntitlements = oldPurchaseRefIds,
                    newActiveEntitlements = newPurchaseRefIds
                )

                if (hasChanged) {
                    onEntitlementChange(
                        if (updatedActiveEntitlements.isEmpty()) {
                            emptyList()
                        } else {
                            updatedActiveEntitlements
                        }
                    )
                }
                // The proxy purchase check gets only the server list, not the merged one.
                NamiEntitlementManager.generateProxyPurchaseIfRequired(newActiveEntitlements)
                NamiEntitlementManager.validate()
            }
        }
    }
}

/**
 * Returns the "id" string from the body's text, or null when the text is not JSON or has no "id".
 */
fun ApiSuccessResponse<*>.parseAppConfigId() = try {
    JSONObject(
        body.toString()
    ).getString("id")
} catch (e: JSONException) {
    NamiLogger.warn("app config json parsing exception occurred!")
    null
}
