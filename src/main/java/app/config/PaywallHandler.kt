/*
 * Keeps device registration and campaign paywalls in step with the app configuration. syncDeviceId
 * reuses the stored device id or registers a new one, saves the external identifier, and may start
 * a background device sync. When entitlements change, the first campaign's triggered paywall is
 * prepared and its image loaded. shouldShowCampaign then checks it using resolveTriggerCount,
 * stored paywall impressions and billing readiness before PaywallRaiser raises it with activityRef
 * as caller. The other paywall methods only make sure images are loaded.
 */
package app.config

import android.app.Activity
import android.content.Context
import app.config2.ConfigRepository
import app.metrics.store.SessionStore
import app.model.AppApiService
import app.model.ExternalIdentifierSaver
import app.nami.store.RfvRecorder
import app.nami.sync.SessionRefresher
import app.paywall.ensureImage
import app.paywall.isDisplayAllowed
import billing.BillingManager
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.Campaign
import com.mirivan.api.model.EventCategory
import com.mirivan.api.model.Paywall
import com.mirivan.entitlement.NamiEntitlement
import com.mirivan.ml.MlEventType
import com.mirivan.paywall.PreparePaywallResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import java.time.ZoneId

internal class PaywallHandler(
    val appId: String,
    val clientInfoHash: Int,
    val namiService: AppApiService,
    val prefs: SessionStore,
    val configRepository: ConfigRepository,
    val rfvManager: RfvRecorder,
    val postDeviceUseCase: SessionRefresher,
    val context: Context,
) {

    internal var initialized: Boolean = true
    /**
     * Held weakly so the handler does not keep an Activity alive, which means it may be null or
     * already cleared when a paywall is raised.
     */
    internal var activityRef: WeakReference<Activity>? = null
    internal var paywallShown: Boolean = false

/**
 * Without a stored device id a new one is registered first; if none comes back, nothing is saved
 * and the sync ends.
 */
internal suspend fun syncDeviceId() {
        val deviceId = prefs.getDeviceId()
        when {
            deviceId == null -> {
                val id = postDeviceUseCase.fetchDeviceId(doReset = false) ?: return
                ExternalIdentifierSaver.saveExternalIdentifier(appId, prefs, namiService, id)
            }

            else -> {
                // A stored device id with no device hash is treated as an inconsistent state, so
                // the external identifier is not saved either.
                val deviceHash = prefs.getDeviceHash()
                when {
                    deviceHash == null -> {
                        NamiLogger.debug("Unexpected error! DeviceId is available but hash is null")
                        return
                    }

                    // A stored hash that differs from clientInfoHash starts a device sync job on
                    // the IO dispatcher without waiting for it; the identifier save below runs
                    // right away.
                    deviceHash != clientInfoHash -> {
                        CoroutineScope(Dispatchers.IO).launch {
                            SyncDeviceJob(this@PaywallHandler, deviceId)()
                        }
                    }
                }

                // Reached both when the hash matches and when it differs, so the identifier is
                // saved with the stored id while a sync job may still be running.
                ExternalIdentifierSaver.saveExternalIdentifier(appId, prefs, namiService, deviceId)
            }
        }
    }

    internal suspend fun handleEntitlementsChanged(
        config: AppConfig?,
        entitlements: List<NamiEntitlement>
    ) {
        if (config == null) return

        // Only the first campaign is considered, and its paywall is found by
        // namiTriggeredPaywallId; a missing campaign list, campaign or paywall ends the call
        // quietly.
        val campaign = config.campaigns?.firstOrNull() ?: return
        val paywall = config.paywalls.firstOrNull { p ->
            p.id == campaign.namiTriggeredPaywallId
        } ?: return

        // Set of entitlement ids across all of the paywall's skus. Comparing sets ignores order
        // and duplicates, so current ids [a, a] against skus granting {a} match and nothing is
        // prepared.
        val targetEntitlements = paywall.skus.flatMap { i -> i.entitlements }.toSet()

        // Only prepare and raise the paywall when the current entitlements differ from the paywall's
        when {
            entitlements.map { p -> p.namiId }.toSet() != targetEntitlements -> {
                when (
                    val prepareResult = PaywallRaiser.preparePaywall(
                        config = config,
                        snapshot = paywall,
                        loadImage = false,
                        imageTimeout = null,
                        calledFromRuntime = true,
                    )
                ) {
                    is PreparePaywallResult.Success -> {
                        val shouldShow = shouldShowCampaign(campaign = campaign)
                        // preparePaywall was asked not to load images, so the image is ensured
                        // here, and a null result counts as not prepared.
                        val prepared =
                            paywall.ensureImage(context) ?: false

                        if (prepared && shouldShow) {
                            PaywallRaiser.raiseCampaignPaywall(
                                appConfig = config,
                                caller = activityRef,
                                fromNami = true,
                            )
                        }
                    }

                    is PreparePaywallResult.Failure -> {
                        NamiLogger.debug("preparePaywallError occured -> ${prepareResult.error}")
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Uses the first campaign's user-initiated paywall and only makes sure its image is loaded;
     * nothing is raised here.
     */
    internal suspend fun triggerCampaignPaywall(config: AppConfig) {
        val campaign = config.campaigns?.firstOrNull() ?: return
        val paywall = config.paywalls.firstOrNull { p ->
            p.id == campaign.userInitiatedPaywallId
        } ?: return

        paywall.ensureImage(context)
    }

    internal suspend fun preparePaywalls(paywalls: List<Paywall>) {
        // Images are ensured one paywall after another, each suspending before the next starts.
        paywalls.forEach { p ->
            p.ensureImage(context)
        }
    }

    internal suspend fun resolveTriggerCount(
        campaign: Campaign,
        rfvManager: RfvRecorder,
    ): Int? {
        // The display rule's entity picks the count source: stored impressions with metric
        // CoreContent, or the session count. Any other or missing entity gives null. The
        // rfvManager parameter is read here, not the field.
        val triggerCount: Int? = when (campaign.rules.display?.entity) {
            EventCategory.CORE_CONTENT.value -> {
                rfvManager.database.impressionDao().countByMetric("CoreContent")
            }

            EventCategory.SESSIONS.value -> {
                SessionTracker.sessionCount
            }

            else -> null
        }

        if (triggerCount == null) {
            NamiLogger.debug("Auto trigger behavior not defined.")
        }

        return triggerCount
    }

    internal suspend fun shouldShowCampaign(campaign: Campaign): Boolean {
        // Without a trigger count the campaign is not shown.
        val triggerCount = resolveTriggerCount(campaign, rfvManager) ?: return false
        val eventType = MlEventType.PAYWALL
        val devLabels = rfvManager.devLabelAdapter.toJson(eventType.eventNames)
        // Timestamps of stored paywall events whose names match the JSON-encoded event names; a
        // null result is treated as an empty list below.
        val activePaywallEvents = rfvManager.database.impressionDao()
            .getTimestamps(eventType.category, devLabels)
        val nowSeconds = OffsetDateTime.now(ZoneId.of("UTC")).toEpochSecond()

        val prepared = campaign.rules.isDisplayAllowed(
            impressionCount = triggerCount,
            nowSeconds = nowSeconds,
            impressionDates = activePaywallEvents.orEmpty(),
        )
        val billingReady = BillingManager.isBillingReady()

        // Display rules and billing readiness must both hold; billing is queried even when the
        // rules have already refused.
        return prepared && billingReady
    }

}
