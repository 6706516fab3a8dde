/*
 * Runs SDK startup as one suspend sequence: it seeds the cached config, syncs the device id,
 * starts device-state collection and a session, then loads or fetches the app config. Without a
 * config it stops; with one it prepares SKU details, entitlements and purchases, then runs paywall
 * and purchase steps on the main dispatcher.
 */
package app.config

import app.ActivityUtils
import app.BillingQueries
import app.metrics.store.StateCache
import billing.BillingManager
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.entitlement.NamiEntitlementManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SdkInitializer(private val repository: PaywallHandler) {
    /**
     * Loads the app config and prepares SKU details, entitlements, paywalls and cached purchases.
     */
    suspend fun initialize() {
        // Seeding with the cached copy gives readers of StateCache a config before
        // getConfigOrFetch returns.
        StateCache.appConfig = repository.configRepository.getCachedConfig()

        repository.syncDeviceId()

        repository.prefs.getDeviceId()?.let {
            // This scope is not tied to the caller, so the collection is neither cancelled with
            // initialize nor awaited by it.
            val iScope = CoroutineScope(Dispatchers.IO)
            iScope.launch {
                DeviceStateCollector(repository, it).collectDeviceState()
            }
        }

        SessionTracker
            .startSession(ActivityUtils.getActivityName(repository.activityRef))

        val appConfig = repository.configRepository.getConfigOrFetch(repository.appId) ?: run {
            NamiLogger.debug("AppConfig failed to load from ConfigRepository")
            return
        }
        StateCache.appConfig = appConfig

        // pre-load SKU details for the loaded config
        NamiPurchaseManager.fetchAndCacheSkuDetailsIfRequired(appConfig.paywalls)

        with(repository) {
            handleEntitlementsChanged(appConfig, NamiEntitlementManager.activeEntitlements())
        }

        val purchases = BillingQueries.queryAllPurchases(BillingManager.billingClient)

        withContext(Dispatchers.Main) {
            repository.triggerCampaignPaywall(appConfig)
            NamiPurchaseManager.validatePurchases()
            NamiLogger.debug("Config re-fetching on resume!")

            // Switches to IO for the config reload and waits for it, so preparePaywalls and
            // processCachedPurchases run only after it returns.
            withContext(Dispatchers.IO) { ConfigLoadLambda(repository).invoke() }

            repository.preparePaywalls(appConfig.paywalls)

            // hand the cached purchases to the billing manager
            BillingManager.processCachedPurchases(purchases)
        }
    }
}
