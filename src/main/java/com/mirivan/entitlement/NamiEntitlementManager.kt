/*
 * Builds the app's entitlement list by joining entitlements from the cached app config with
 * purchases and SKUs held in StateCache, and keeps that cache current as real, external and proxy
 * purchases arrive. Reading `entitlements` is not read-only: each read merges externally set
 * purchases into the cache, re-applies every known purchase and refreshes related SKUs before
 * converting app-config entitlements. `setEntitlements` and `generateProxyPurchaseIfRequired`
 * record entitlements granted outside the store as ExternalEntitlementData and placeholder
 * purchases. `activateEntitlementByPurchase` and `validate` drive a main-thread timer that re-runs
 * validation at the next purchase expiry. All state lives in StateCache and in this singleton's
 * fields, so every caller shares it.
 */
package com.mirivan.entitlement

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import app.config.NamiLogger
import app.metrics.store.StateCache
import app.nami.sync.EntitlementSyncer
import app.paywall.collectPaywallSkus
import app.paywall.findEntitlementIdsForSku
import billing.BillingManager
import billing.ExternalEntitlementData
import billing.ProxyPurchaseCreator
import com.mirivan.Nami
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.Entitlement
import com.mirivan.api.response.ActiveEntitlement
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import kotlin.jvm.JvmStatic
import kotlinx.collections.immutable.toImmutableList

/**
 * The Nami Entitlement Manager is used to set, test, and publish entitlement data around subscriptions of in-app purchases.
 * This Object contains all of the helpers and listeners to know if certain feature access should be enabled or disabled for a particular user.
 */
@Keep
object NamiEntitlementManager {
    /**
     * The Handler is bound to the main looper, so each scheduled validation runs on the main
     * thread. At most one callback is pending at a time because scheduling removes the previous
     * one first.
     */
    private val validationTimer = Handler(Looper.getMainLooper())
    /**
     * Calls validate(), which can schedule this same runnable again. Validation therefore keeps
     * re-arming itself for as long as some unexpired purchase has a future expiry.
     */
    private val validationRunnable = Runnable {
        NamiLogger.debug("Entitlement validation triggered")
        validate()
    }

    /**
     * Holds the last non-null SKU taken from an externally set entitlement and keeps it across
     * calls. A later updateEntitlement call with no purchased SKU reuses it when creating the
     * proxy purchase.
     */
    private var fakeNamiSKU: NamiSKU? = null

    /**
     * Only one listener is held. Registering a new one replaces the previous listener, and
     * registering null removes it.
     */
    internal var onEntitlementChangeListener: ((List<NamiEntitlement>) -> Unit)? = null

    /**
     * Registers a callback function to be notified when any entitlement is updated.
     * Only one listener is active at any given moment.
     * @param listener the callback function to be called in response to entitlement update event.
     * */
    @JvmStatic
    fun registerEntitlementChangeListener(listener: ((List<NamiEntitlement>) -> Unit)?) {
        onEntitlementChangeListener = listener

        // Replays data that was stored while no listener was registered. The listener receives it
        // immediately on registration.
        if ((lastEntitlementChangeListenerData != null) && (onEntitlementChangeListener != null)) {
            onEntitlementChangeListener?.invoke(lastEntitlementChangeListenerData!!)
        }

        // Pending data is cleared in both cases, so registering null also discards it.
        lastEntitlementChangeListenerData = null
    }

    /**
     * Pending entitlement data waiting for a listener. It is consumed and cleared by
     * registerEntitlementChangeListener.
     */
    internal var lastEntitlementChangeListenerData: List<NamiEntitlement>? = null

    /**
     * Get all entitlements for the relevant application.
     *
     * @return entitlement states in a List<NamiEntitlement>
     */
    @JvmStatic
    val entitlements: List<NamiEntitlement>
        get() {
            // Falls back to the persisted settings store when the in-memory cache has no app
            // config yet.
            val appConfig = StateCache.appConfig ?: Nami.refs.settingsStore.getAppConfig()
            return createNamiEntitlements(appConfig)
        }

    /**
     * Builds one NamiEntitlement per app-config entitlement, in config order. It first mutates
     * StateCache so that the per-entitlement lookups in toNamiEntitlement see merged external
     * purchases, re-applied purchases and current related SKUs. Without a config, or with an empty
     * entitlement list, it returns an empty list and changes no cache state.
     */
    private fun createNamiEntitlements(appConfig: AppConfig? = StateCache.appConfig): List<NamiEntitlement> {
        val namiEntitlementList = mutableListOf<NamiEntitlement>()
        val appConfigEntitlements = appConfig?.entitlements

        if (appConfigEntitlements == null || appConfigEntitlements.isEmpty()) {
            return emptyList()
        }

        // Merge the purchases of externally set entitlements into the cache.
        updateActivePurchaseFromExternalEntitlements()

        // Re-activate purchases.
        NamiPurchaseManager.allPurchases().forEach { nPurchase ->
            applyEntitlementActivation(nPurchase)
        }

        // Update the related skus for each nami entitlement.
        val productToListOfRelatedSKUs = getAppConfigEntitlementIdToPlayStoreSkuMap(appConfig)
        // The related SKUs must be updated before conversion, because toNamiEntitlement reads them
        // back from StateCache by reference ID.
        appConfigEntitlements.forEach { appConfigEntitlement ->
            updateRelatedSKUsForNamiEntitlement(appConfigEntitlement.referenceId, productToListOfRelatedSKUs)
            namiEntitlementList.add(toNamiEntitlement(appConfigEntitlement))
        }
        return namiEntitlementList.toList()
    }

    /**
     * Copies the cached sets into new lists, so later changes to StateCache do not show up in an
     * entitlement already returned. Any missing cache entry becomes an empty list.
     */
    private fun toNamiEntitlement(entitlement: Entitlement): NamiEntitlement {
        return NamiEntitlement(
            name = entitlement.name,
            desc = entitlement.description,
            namiId = entitlement.id,
            referenceId = entitlement.referenceId,
            relatedSKUs = StateCache.relatedSkusByEntitlement[entitlement.referenceId]?.toList() ?: emptyList(),
            purchasedSKUs = StateCache.purchasedSkusByEntitlement[entitlement.referenceId]?.toList() ?: emptyList(),
            activePurchases = StateCache.activePurchasesByEntitlement[entitlement.referenceId]?.toList() ?: emptyList()
        )
    }

    /**
     * Iterates over a snapshot of the external entitlements. Their purchases are added into the
     * cached set for the same reference ID, and the set is created when absent.
     */
    private fun updateActivePurchaseFromExternalEntitlements() {
        StateCache.externalEntitlements.toImmutableList().forEach { externalEntitlement ->
            if (externalEntitlement.activePurchases.isNotEmpty()) {
                val currentActivePurchases = StateCache.activePurchasesByEntitlement[externalEntitlement.referenceId] ?: mutableSetOf()
                currentActivePurchases.addAll(externalEntitlement.activePurchases)
                StateCache.activePurchasesByEntitlement[externalEntitlement.referenceId] = currentActivePurchases
            }
        }
    }

    /**
     * Adds each mapped SKU whose skuId is not already present, so duplicates from the map collapse
     * by skuId. Any SKUs already cached for the entitlement are kept.
     */
    private fun updateRelatedSKUsForNamiEntitlement(entitlementRefId: String, entitlementRefIdToNamiSkus: Map<String, List<NamiSKU>>) {
        val currentSkus = StateCache.relatedSkusByEntitlement[entitlementRefId] ?: mutableSetOf()

        entitlementRefIdToNamiSkus[entitlementRefId]?.forEach { namiSKU ->
            val containsSku = currentSkus.any { it.skuId == namiSKU.skuId }
            if(!containsSku) {
                currentSkus.add(namiSKU)
            }
        }

        StateCache.relatedSkusByEntitlement[entitlementRefId] = currentSkus
    }

    /**
     * Maps each entitlement reference ID to the store SKUs that paywalls attach to it. For
     * example, a paywall SKU with skuRefId "monthly" and entitlements ["e1"], where config
     * entitlement "e1" has referenceId "premium" and skuById holds a SKU with skuId "monthly",
     * yields premium -> [monthly].
     */
    private fun getAppConfigEntitlementIdToPlayStoreSkuMap(appConfig: AppConfig? = StateCache.appConfig): Map<String, List<NamiSKU>> {
        var result = mutableMapOf<String, MutableList<NamiSKU>>()

        appConfig ?: return emptyMap()

        val appConfigEntitlements = appConfig.entitlements
        if (appConfigEntitlements == null || appConfigEntitlements.isEmpty()) {
            return emptyMap()
        }

        // Only SKUs already loaded into skuById can appear in the result. Paywall SKUs with no
        // loaded match are skipped.
        val playStoreSkus: List<NamiSKU> = StateCache.skuById.values.toList()
        val paywallsSkus = appConfig.collectPaywallSkus()

        // The same SKU can be appended several times if several paywalls list it.
        // updateRelatedSKUsForNamiEntitlement later deduplicates by skuId.
        paywallsSkus.forEach { campaignSku ->
            playStoreSkus.find { it.skuId == campaignSku.skuRefId }?.let { currentSku ->
                campaignSku.entitlements.forEach { entitlementId ->
                    val entitlementReferenceId = appConfigEntitlements.find { it.id == entitlementId }?.referenceId
                    // Entitlement IDs on paywall SKUs are app-config IDs, not reference IDs. IDs
                    // with no matching config entitlement are dropped.
                    if (entitlementReferenceId != null) {
                        result[entitlementReferenceId] = (result[entitlementReferenceId] ?: mutableListOf()).apply { add(currentSku) }
                    }
                }
            }
        }

        return result
    }

    /**
     * Gets the most up-to-date active Nami Entitlements
     * */
    @JvmStatic
    fun activeEntitlements(): List<NamiEntitlement> {
        // Goes through the `entitlements` getter, so every call also refreshes StateCache.
        return entitlements.filter { it.isActive() }
    }

    /**
     * Pairs each setter with the config entitlement of the same reference ID, or with null when
     * none exists. Setters that are equal become a single map key.
     */
    private fun mapToCorrespondingNamiEntitlements(
        externalNamiEntitlements: Iterable<NamiEntitlementSetter>
    ): Map<NamiEntitlementSetter, NamiEntitlement?> {
        val namiEntitlements = entitlements
        return externalNamiEntitlements.map { setEntitlement ->
            setEntitlement to namiEntitlements.find { entitlement ->
                entitlement.referenceId == setEntitlement.referenceId
            }
        }.toMap()
    }

    /**
     * Use this method to sync your users current entitled items.
     * Each supplied entitlement is matched by its reference ID to an entitlement defined in the app config.
     *
     * @param externalEntitlementList
     */
    @JvmStatic
    fun setEntitlements(externalEntitlementList: List<NamiEntitlementSetter>) {
        // Uses the syncer currently held in Nami.refs.
        setEntitlements(
            externalNamiEntitlements = externalEntitlementList,
            useCase = Nami.refs.entitlementSyncer.value
        )
    }
    /**
     * Setters whose reference ID is not in the app config are logged and skipped. Matched setters
     * are recorded locally first, and then only those matched setters are passed to the syncer.
     */
    private fun setEntitlements(
        externalNamiEntitlements: List<NamiEntitlementSetter>,
        useCase: EntitlementSyncer?
    ) {
        val successfullySet = mutableListOf<NamiEntitlementSetter>()
        val externalEntitlements = externalNamiEntitlements.toImmutableList()
        mapToCorrespondingNamiEntitlements(externalEntitlements).forEach { (externalEntitlement, nEntitlement) ->
            if (nEntitlement == null) {
                NamiLogger.warn("Attempt to set entitlement with reference ID ${externalEntitlement.referenceId} not found in application config. Please check Nami Control Center to ensure an entitlement with that reference ID has been defined.")
            } else {
                NamiLogger.debug("setEntitlements: found matching app config entitlement ${nEntitlement.referenceId}, setting as entitlement.")
                addEntitlementSetting(externalEntitlement, nEntitlement)
                successfullySet.add(externalEntitlement)
            }
        }

        // We don't want to call the use case if there are no entitlements to set
        if (successfullySet.isNotEmpty()) {
            useCase?.syncEntitlements(setters = successfullySet)
        }
    }

    /**
     * Use this method to easily check if a user is entitled to a particular `NamiEntitlement` based on the reference ID name you set.
     *
     * @param referenceId the reference ID of a `NamiEntitlement`
     */
    @JvmStatic
    fun isEntitlementActive(referenceId: String): Boolean {
        // Returns false when the reference ID is unknown to the app config, as well as when the
        // entitlement is inactive.
        val entitlement = entitlements.find { it.referenceId == referenceId }
        return entitlement?.isActive() ?: false
    }

    /**
     * Use this method to remove all entitlements that were set externally, by syncing an empty list.
     */
    @JvmStatic
    fun clearAllEntitlements() {
        // Only hands an empty setter list to the syncer. No StateCache entry is changed here.
        Nami.refs.entitlementSyncer.value.syncEntitlements(setters = emptyList())
    }

    /**
     * The purchased SKU ID defaults to the reference ID when the setter gives none. The resulting
     * external purchase has no transaction identifier.
     */
    private fun addEntitlementSetting(
        externalNamiEntitlement: NamiEntitlementSetter,
        existingEntitlement: NamiEntitlement?
    ) {
        val referenceId = externalNamiEntitlement.referenceId
        val purchasedSkuId = externalNamiEntitlement.purchasedSKUid ?: referenceId
        val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(sku = purchasedSkuId)
        val nPurchase = NamiPurchase(
            expires = externalNamiEntitlement.expires,
            purchaseSource = NamiPurchaseSource.EXTERNAL,
            skuId = purchasedSkuId,
            transactionIdentifier = null,
            localizedDescription = null
        )
        // When there is no existing entitlement, this bare entitlement with no SKUs or purchases
        // is what gets passed on.
        var updatedNewEntitlement = NamiEntitlement(name = null, namiId = null, referenceId = referenceId)
        if (existingEntitlement != null) {
            NamiLogger.debug("addEntitlement: found existing entitlement $existingEntitlement, copying values.")
            // The SKU and the purchase are appended only when no entry with the same skuId exists.
            // Repeating the same setter therefore does not duplicate them.
            val purchasedSkus = mutableListOf<NamiSKU>().apply {
                addAll(existingEntitlement.purchasedSKUs)
                if (this.find { it.skuId == purchasedSkuId } == null) {
                    add(namiSKU)
                }
            }
            val activePurchases = mutableListOf<NamiPurchase>().apply {
                addAll(existingEntitlement.activePurchases)
                if (this.find { it.skuId == purchasedSkuId } == null) {
                    add(nPurchase)
                }
            }
            updatedNewEntitlement = NamiEntitlement(
                name = existingEntitlement.name,
                desc = existingEntitlement.desc,
                namiId = existingEntitlement.namiId,
                referenceId = referenceId,
                relatedSKUs = existingEntitlement.relatedSKUs,
                purchasedSKUs = purchasedSkus,
                activePurchases = activePurchases
            )
        }
        updateEntitlement(newEntitlement = updatedNewEntitlement, oldEntitlement = existingEntitlement)
    }

    /**
     * Records the entitlement as external and creates a proxy purchase for it, unless the old
     * entitlement already holds a purchase whose skuId appears among the stored external
     * purchases. For example, if the old entitlement has a "monthly" purchase and an external
     * entry also has "monthly", nothing is added.
     */
    private fun updateEntitlement(newEntitlement: NamiEntitlement, oldEntitlement: NamiEntitlement?) {
        val newEntitlementRefId = newEntitlement.referenceId
        val existingExternalPurchases = StateCache.externalEntitlements.toImmutableList()
        val shouldAddNewEntitlement: Boolean = oldEntitlement?.let { oldEnt ->
            // Set the entitlement if there are no previous entitlements with the same purchase
            val purchasesContainsOld = oldEnt.activePurchases.any { oldPurchase ->
                existingExternalPurchases.any { extPur ->
                    extPur.activePurchases.any { currentExtPurchase ->
                        currentExtPurchase.skuId == oldPurchase.skuId
                    }
                }
            }
            !purchasesContainsOld
        } ?: true // Default case is true (set it to be added)

        if (shouldAddNewEntitlement) {
            // A new list is written back to StateCache instead of mutating the stored one. Only
            // the first purchased SKU is kept as the related SKU.
            val mutableExternalEntitlementList = mutableListOf<ExternalEntitlementData>().apply { addAll(existingExternalPurchases) }

            val newEntitlementSku = newEntitlement.purchasedSKUs.firstOrNull()

            mutableExternalEntitlementList.add(
                ExternalEntitlementData(
                    referenceId = newEntitlementRefId,
                    activePurchases = newEntitlement.activePurchases,
                    relatedSKUs = listOfNotNull(newEntitlementSku)
                )
            )
            StateCache.externalEntitlements = mutableExternalEntitlementList

            NamiLogger.debug("$newEntitlementRefId was added to sharedPrefs as NamiExternalPurchase")

            if (newEntitlementSku != null) {
                fakeNamiSKU = newEntitlementSku
                // This re-reads `entitlements`, which also merges the external entry written just
                // above into the cached active purchases.
                val nEntitlement = entitlements.find { it.referenceId == oldEntitlement?.referenceId }
                if (nEntitlement != null) {
                    val skus = StateCache.relatedSkusByEntitlement[nEntitlement.referenceId] ?: mutableSetOf()
                    skus.add(newEntitlementSku)
                    StateCache.relatedSkusByEntitlement[nEntitlement.referenceId] = skus
                }
            }

            val appPackageName = ""
            val purchaseSource = NamiPurchaseSource.EXTERNAL
            val existingProxyPurchase = Nami.refs.settingsStore.getProxyPurchase()?.toPurchase()
            // A new proxy purchase is created only when no stored proxy purchase exists, or when
            // the first SKU of the stored one differs from this reference ID. The callback logs
            // the resulting transaction through NamiPurchaseManager.
            val purchase = if (existingProxyPurchase == null || existingProxyPurchase.skus[0] != newEntitlementRefId) {
                ProxyPurchaseCreator.createProxyPurchase(
                    nSku = fakeNamiSKU ?: NamiPurchaseManager.getNamiSKUBySkuRefId(sku = newEntitlementRefId),
                    appPackageName = appPackageName,
                    skuRefId = newEntitlementRefId,
                    purchaseSource = purchaseSource,
                    result = { namiPurchase, purchase, ids -> NamiPurchaseManager.logTransaction(namiPurchase, purchase, ids) }
                )
                NamiPurchaseCompleteResult(true, 0, null)
            } else {
                // A proxy purchase for this reference ID already exists
                NamiPurchaseCompleteResult(false, 7, BillingManager.getErrorMessage(7))
            }

            NamiLogger.debug("A placeholder purchase was made for $newEntitlementRefId in response to NamiEntitlementSetter")

            // After this step the purchase manager must hold at least one purchase; if it holds
            // none, an IllegalStateException is thrown.
            val existingPurchases = NamiPurchaseManager.allPurchases()
            if (existingPurchases.isEmpty()) {
                throw IllegalStateException("$newEntitlementRefId does not show under activePurchases when it should.")
            }
            NamiLogger.debug("updateEntitlement($newEntitlementRefId) completed")
        }
    }

    /**
     * Triggers the validation of all a customer's current purchases.
     */
    internal fun validate() {
        // Does nothing when there is no purchase history, so any timer already pending stays as it
        // is.
        val purchaseHistory = NamiPurchaseManager.allPurchases()
        if (purchaseHistory.isNotEmpty()) {
            handleActivePurchasesAvailableCase(purchaseHistory)
        }
    }

    /**
     * Schedules the next validation for the entitlements of the purchases that have not expired
     *
     * @param activePurchases List<NPurchase>
     */
    private fun handleActivePurchasesAvailableCase(
        activePurchases: List<NamiPurchase>
    ) {
        // Without a cached app config, no validation is scheduled.
        val appConfig = StateCache.appConfig ?: return
        val allEntitlementIds = mutableListOf<String>()
        activePurchases.forEach { purchase ->
            val entitlementIds = appConfig.findEntitlementIdsForSku(purchase.skuId)
            // Entitlement IDs are collected only from unexpired purchases. Purchases with no
            // expiry count as unexpired and contribute too.
            if (!isExpired(purchase)) allEntitlementIds.addAll(entitlementIds)
        }
        if (allEntitlementIds.isNotEmpty()) {
            scheduleNextValidation(allEntitlementIds)
        }
    }

    /**
     * Use to schedule the next validation event
     *
     * @param entitlementRefIds List<String>
     *
     */
    private fun scheduleNextValidation(entitlementRefIds: List<String>) {
        // Gathers the cached active purchases of every listed entitlement. A purchase shared by
        // several entitlements appears once per entitlement, which does not change the earliest
        // expiry.
        val purchases = entitlementRefIds.flatMap { StateCache.activePurchasesByEntitlement[it]?.toList() ?: emptyList() }

        // Picks the earliest expiry among the matched purchases that still expire in the future;
        // expired and non-expiring purchases are skipped.
        val nextExpiringPurchase = purchases.filter { it.expires != null && !isExpired(it) }.sortedBy { it.expires }.firstOrNull()
        // If no purchase has a future expiry, nothing is scheduled and any pending callback is
        // left in place.
        nextExpiringPurchase?.expires?.let { expires ->

            //*** Scheduled time is next natural expiration for that purchase
            val delta = expires.time - Date().time

            // If delta < 0 then the purchase will expire or has expired.
            if (delta > 0) {
                // The minutes and seconds are used only for the log. For example, a delta of
                // 125000 ms gives 2 minutes and 5 seconds, printed as "2:05".
                val minutes = delta / 1000 / 60
                val seconds = delta / 1000 % 60
                val secondsText = if (seconds < 10) "0$seconds" else "$seconds"
                NamiLogger.debug("Scheduling entitlement validation timer for ${minutes}:$secondsText from now")

                // The previous callback is removed before posting, so only the nearest expiry
                // remains scheduled.
                validationTimer.removeCallbacks(validationRunnable)
                validationTimer.postDelayed(validationRunnable, delta)
            }
        }
    }

    /**
     * A purchase with no expiry is never expired. Expiry is a strict comparison, so a purchase is
     * still active at exactly its expiry instant.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun isExpired(nPurchase: NamiPurchase) : Boolean =
        nPurchase.expires?.let { expires ->
            Date().time > expires.time
        } == true

    /**
     * Returns the reference IDs of the entitlements that the purchase's SKU maps to in the app
     * config. After validation it notifies the purchase manager, passing whether this was a proxy
     * purchase.
     */
    internal fun activateEntitlementByPurchase(purchase: NamiPurchase, isProxyPurchase: Boolean = false): List<String> {
        // The purchase is recorded and applied to the cache before validation so that the next
        // expiry timer can take it into account.
        NamiPurchaseManager.addToPurchaseHistory(purchase)
        val entitlementRefIds = applyEntitlementActivation(purchase)
        validate()
        NamiPurchaseManager.onEntitlementActivatedByPurchase(isProxyPurchase)
        return entitlementRefIds
    }

    /**
     * Applies data based on the purchase to the cache
     */
    private fun applyEntitlementActivation(namiPurchase: NamiPurchase): List<String> {
        // Works on copies of the cached sets and writes them back only when something was added.
        // Each mapped entitlement is returned, even one that already held this purchase.
        val result = mutableListOf<String>()
        val skuId = namiPurchase.skuId
        StateCache.appConfig.findEntitlementIdsForSku(skuId)
            .forEach { entitlementRefId ->
                val purchasedSkus = StateCache.purchasedSkusByEntitlement[entitlementRefId]?.toMutableSet() ?: mutableSetOf()

                // Purchased SKUs are deduplicated by skuId.
                if (purchasedSkus.find { it.skuId == skuId } == null) {
                    purchasedSkus.add(NamiPurchaseManager.getNamiSKUBySkuRefId(sku = skuId))
                    StateCache.purchasedSkusByEntitlement[entitlementRefId] = purchasedSkus
                }

                val activePurchases = StateCache.activePurchasesByEntitlement[entitlementRefId]?.toMutableSet() ?: mutableSetOf()
                // Active purchases are deduplicated by transactionIdentifier. Because null equals
                // null, only the first purchase without a transaction identifier is added for each
                // entitlement.
                if (activePurchases.find { it.transactionIdentifier == namiPurchase.transactionIdentifier} == null) {
                    activePurchases.add(namiPurchase)
                    StateCache.activePurchasesByEntitlement[entitlementRefId] = activePurchases
                }
                result.add(entitlementRefId)
            }
        return result
    }

    /**
     * Parses an ISO-8601 instant into a Date.
     */
    private fun toDate(isoTimestamp: String): Date? =
        try {
            Date(
                Instant.from(
                    DateTimeFormatter.ISO_INSTANT.parse(
                        isoTimestamp
                    )
                ).toEpochMilli()
            )
        } catch (e: DateTimeParseException) {
            // Unparseable input gives a null expiry, so the resulting proxy purchase is treated as
            // never expiring by isExpired.
            null
        }

    /**
     * Returns true when the entitlement has no cached purchase set, or when none of its cached
     * purchases has this skuId.
     */
    private fun isProxyPurchaseRequired(
        skuRefId: String,
        entitlementRefId: String
    ): Boolean {
        val purchasesSet = StateCache.activePurchasesByEntitlement[entitlementRefId]
        return purchasesSet?.any { it.skuId == skuRefId } != true
    }

    /**
     * Creates a proxy purchase for the given entitlement, adds it to the cache and saves it.
     * */
    private fun generateProxyPurchase(tempNamiSKU: NamiSKU,
                                      expires: Date?,
                                      entitlementRefId: String,
                                      skuRefId: String) {
        // The purchase source is UNKNOWN and there is no transaction identifier. Its description
        // comes from the SKU's store details.
        val namiPurchase = NamiPurchase(
            expires = expires,
            purchaseSource = NamiPurchaseSource.UNKNOWN,
            skuId = tempNamiSKU.skuId,
            transactionIdentifier = null,
            localizedDescription = tempNamiSKU.skuDetails.description
        )

        // The same purchase and SKU are written into the active-purchase cache, the related-SKU
        // cache and a newly appended external entry. The external list is not deduplicated, so
        // each call appends one more entry.
        val allPurchases = StateCache.activePurchasesByEntitlement[entitlementRefId]?.toMutableSet() ?: mutableSetOf()
        allPurchases.add(namiPurchase)
        StateCache.activePurchasesByEntitlement[entitlementRefId] = allPurchases

        val allSkus = StateCache.relatedSkusByEntitlement[entitlementRefId]?.toMutableSet() ?: mutableSetOf()
        allSkus.add(tempNamiSKU)
        StateCache.relatedSkusByEntitlement[entitlementRefId] = allSkus

        val items = StateCache.externalEntitlements.toImmutableList()
        val mutableExternalEntitlementList = mutableListOf<ExternalEntitlementData>().apply { addAll(items) }
        mutableExternalEntitlementList.add(ExternalEntitlementData(
            referenceId = entitlementRefId,
            activePurchases = listOf(namiPurchase),
            relatedSKUs = listOf(tempNamiSKU)
        ))
        StateCache.externalEntitlements = mutableExternalEntitlementList

        // Persists the proxy purchase through NamiPurchaseManager using the SKU reference ID
        // passed in.
        NamiPurchaseManager.saveProxyPurchase(
            skuRefId = skuRefId,
            namiSKU = tempNamiSKU,
            source = namiPurchase.purchaseSource,
            expires = expires)
    }

    /**
     * For each active entitlement reported by the server that exists in the app config, a proxy
     * purchase is generated when the cache does not yet hold a purchase for its SKU. Entitlements
     * not in the config are skipped.
     */
    internal fun generateProxyPurchaseIfRequired(activeEntitlements: List<ActiveEntitlement>) {
        for (entitlement in activeEntitlements) {
            val namiEntitlement = entitlements.find {
                it.referenceId == entitlement.referenceId
            } ?: continue
            // A missing SKU reference falls back to the literal "UNKNOWN". That value is used both
            // for the cache check and for the SKU lookup.
            val skuRefId = entitlement.skuRefId ?: "UNKNOWN"
            if (isProxyPurchaseRequired(skuRefId = skuRefId, entitlementRefId = namiEntitlement.referenceId).not()) {
                continue
            }

            // A missing expiration gives a null expiry, the same result as an unparseable one.
            val expires = entitlement.expiration?.let(::toDate)
            generateProxyPurchase(
                tempNamiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(sku = skuRefId),
                expires = expires,
                entitlementRefId = entitlement.referenceId,
                skuRefId = skuRefId
            )
        }
        NamiLogger.info("processEntitlementStates() completed")
    }
}
