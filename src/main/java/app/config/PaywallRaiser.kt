/*
 * Decides whether a paywall can be shown, and shows it. preparePaywall runs readiness checks and
 * resolves a paywall from the first campaign. raisePaywall combines a stored Paywall with cached
 * SKUs, the cached bitmap and legal text into a NamiPaywall model, then hands it to the paywall
 * activity or to the linked listener. recordPaywallImpression saves, tracks and posts that
 * showing. The raise path writes the SKUs, request origin and UI model into StateCache before
 * starting the activity or calling the listener, so whoever reads them afterwards sees this
 * raise's values. The gate and listener fields are set from outside and read on every raise.
 */
package app.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.SkuDetails
import com.mirivan.Nami
import com.mirivan.analytics.NamiAnalyticsActionType
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.Paywall
import com.mirivan.api.model.PaywallRole
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.request.RequestOrigin
import com.mirivan.ml.MlEventType
import com.mirivan.paywall.NamiLocaleConfig
import com.mirivan.paywall.NamiPaywall
import com.mirivan.paywall.NamiPaywallActivity
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PreparePaywallError
import com.mirivan.paywall.PreparePaywallResult
import com.mirivan.paywall.replaceLegalPlaceholders
import analytics.fillSkuListTemplate
import analytics.skuTypeToString
import app.ActivityUtils
import app.metrics.store.ImpressionEntity
import app.metrics.store.StateCache
import app.model.DeviceIdRepairFlow
import app.model.FlowCollectJob
import app.model.HttpErrorMapper
import app.model.ImpressionSender
import app.model.ResponseMappingFlow
import app.paywall.ensureImage
import app.paywall.getBackgroundImageUrl
import billing.BillingManager
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.`catch`
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object PaywallRaiser {
    /**
     * Optional gate read by raisePaywall; when unset, raising is allowed, and it is consulted only
     * for raises where fromNami is true.
     */
    @JvmField
    var canRaisePaywall: (() -> Boolean)? = null

    @JvmField
    var paywallRaiseListener: ((Context, NamiPaywall, String) -> Unit)? = null
    /**
     * Receiver for LINKED paywalls; without it a linked raise only logs an error, and nothing is
     * cached, recorded or shown.
     */
    @JvmField
    var linkedPaywallRaiseListener: ((Context, NamiPaywall, List<NamiSKU>, String) -> Unit)? = null

    /**
     * True only when initialized and the activity behind the paywall handler's weak reference has
     * this simple class name; a missing or cleared reference gives false.
     */
    internal fun isPaywallActivityShowing() =
        Nami.isInitialized() && Nami.refs.paywallHandler.activityRef?.get()?.javaClass?.simpleName == "NamiPaywallActivity"

    /**
     * Returns Failure with the winning error, or Success; a non-null snapshot skips the campaign
     * lookup, and the image is loaded only after every check passes.
     */
    internal suspend fun preparePaywall(
        config: AppConfig?,
        snapshot: Paywall?,
        loadImage: Boolean,
        imageTimeout: Long?,
        calledFromRuntime: Boolean,
    ): PreparePaywallResult {
        // later checks take precedence over earlier ones, except where they only run without an error yet
        var initialError: PreparePaywallError? = null
        if (!BillingManager.isBillingReady()) {
            initialError = PreparePaywallError.PLAY_BILLING_NOT_AVAILABLE
        }
        // Overwrites a billing error, so with billing unready and the SDK uninitialized the result
        // is SDK_NOT_INITIALIZED.
        if (!Nami.isInitialized()) {
            initialError = PreparePaywallError.SDK_NOT_INITIALIZED
        }
        // Guarded by a null error, so an already showing paywall is reported only when billing and
        // initialization are both fine.
        if (initialError == null && isPaywallActivityShowing()) {
            initialError = PreparePaywallError.PAYWALL_ALREADY_DISPLAYED
        }
        if (initialError == null && config == null) {
            initialError = PreparePaywallError.DATA_NOT_AVAILABLE
        }

        var paywall = snapshot
        val error: PreparePaywallError?
        if (initialError == null && paywall == null) {
            // Lookup runs only when no check failed and no snapshot was passed; calledFromRuntime
            // makes the rule-triggered paywall id preferred.
            val campaignPaywall = config?.findCampaignPaywall(calledFromRuntime)
            paywall = campaignPaywall?.first
            error = campaignPaywall?.second
        } else {
            // Either a check failed or a snapshot was given; with a snapshot and no failure, error
            // stays null.
            error = initialError
        }

        return when {
            error != null -> PreparePaywallResult.Failure(error)

            // Fallback only; in the shown lookup every null paywall already comes paired with an
            // error.
            paywall == null -> PreparePaywallResult.Failure(PreparePaywallError.DATA_NOT_AVAILABLE)

            loadImage -> {
                // A false result from ensureImage turns the whole prepare into IMAGE_LOAD_FAILED.
                val loaded = paywall.ensureImage(
                    Nami.refs.appContext,
                    true,
                    imageTimeout,
                )
                if (loaded) PreparePaywallResult.Success
                else PreparePaywallResult.Failure(PreparePaywallError.IMAGE_LOAD_FAILED)
            }

            else -> PreparePaywallResult.Success
        }
    }

    /**
     * Method to raise Nami paywall when a nami defined campaign is triggered
     */
    fun raiseCampaignPaywall(
        appConfig: AppConfig,
        caller: WeakReference<Activity>?,
        fromNami: Boolean
    ) {
        val fromNamiString = if (fromNami) "Yes" else "No"
        NamiLogger.info("Raise Paywall called fromNami ? $fromNamiString")
        // Only the paywall half of the pair is used; errors such as NO_LIVE_CAMPAIGN are dropped
        // and nothing is raised.
        appConfig.findCampaignPaywall(
            fromNami,
        ).first?.let {
            raisePaywall(appConfig, it, caller, fromNami)
        }
    }

    /**
     * Builds the UI model, applies the raise gate, then dispatches by paywall role; a null or
     * cleared caller makes either role a no-op after the model is built.
     */
    fun raisePaywall(
        appConfig: AppConfig,
        paywall: Paywall,
        caller: WeakReference<Activity>?,
        fromNami: Boolean
    ) {
        // find style for paywall
        val paywallStyle = appConfig.paywallStyles.find { style -> style.id == paywall.styleId }
        // Cached SKUs for this paywall id; a missing entry gives an empty list.
        val skus = StateCache.skusByPaywall[paywall.id]?.values?.toList() ?: emptyList()

        val finalSKUS = when {
            // In development mode an empty cache is replaced by SkuDetails built from each paywall
            // SKU's id, type and name; outside development mode the empty list is passed on.
            skus.isEmpty() && Nami.refs.settings.developmentMode -> {
                paywall.skus.map { sku ->
                    // stand-in store details built from the paywall's own SKU definition
                    val json = JSONObject()
                    json.put("productId", sku.skuRefId)
                    json.put("type", sku.namiSkuType.skuTypeToString())
                    json.put("title", sku.name)
                    val details = SkuDetails(json.toString())
                    NamiSKU(sku, details)
                }
            }

            else -> skus
        }

        // Only the first legal citation is used; with none, the legal fields below stay null.
        val legalCitation = appConfig.legalCitations.firstOrNull()

        // Looked up by background URL; null when that image is not in the cache.
        val bitmap = StateCache.bitmaps[paywall.getBackgroundImageUrl()]

        // Null without a citation; a null placeholder result becomes an empty string.
        val clickWrapText = legalCitation?.let {
            replaceLegalPlaceholders(legalCitation, legalCitation.clickWrapText) ?: ""
        }
        // SKU placeholders in the purchase terms are filled first, then legal placeholders;
        // without a citation purchaseTerms is null.
        val purchaseTerms = legalCitation?.let {
            replaceLegalPlaceholders(
                legalCitation,
                finalSKUS.fillSkuListTemplate(paywall.purchaseTerms)
            )
        }

        // build the paywall model handed to the UI
        val paywallUi = NamiPaywall(
            id = paywall.id,
            developerPaywallId = paywall.developerPaywallId,
            backgroundImage = bitmap,
            backgroundImageUrlPhone = paywall.backgroundImage.phone,
            backgroundImageUrlTablet = paywall.backgroundImage.tablet,
            title = finalSKUS.fillSkuListTemplate(paywall.marketingContent.title),
            body = finalSKUS.fillSkuListTemplate(
                paywall.marketingContent.body
            ),
            legalCitations = legalCitation?.copy(
                clickWrapText = clickWrapText ?: ""
            ),
            purchaseTerms = purchaseTerms,
            extraData = paywall.marketingContent.extraData,
            displayOptions = paywall.displayOptions,
            name = paywall.name,
            type = paywall.paywallType.value,
            namiSkus = finalSKUS,
            styleData = paywallStyle,
            localeConfig = paywall.localeConfig.run {
                // Each missing locale string, or a missing localeConfig, falls back to the English
                // default shown here.
                NamiLocaleConfig(
                    closeButtonText = this?.closeButtonText ?: "Close",
                    signInButtonText = this?.signInButtonText ?: "Sign In",
                    restorePurchaseButtonText = this?.restorePurchaseButtonText
                        ?: "Restore Purchases",
                    purchaseTermsPrefixHintTextToSpeech = this?.purchaseTermsPrefixHintTextToSpeech ?: "",
                    purchaseButtonHintTextToSpeech = this?.purchaseButtonHintTextToSpeech ?: "",
                    showTermsButtonText = this?.showTermsButtonText
                        ?: "Show Terms and Privacy Policy",
                    hideTermsButtonText = this?.hideTermsButtonText
                        ?: "Hide Terms and Privacy Policy"
                )
            }
        )

        // Check if paywall is allowed to raise
        val isAllowed = canRaisePaywall?.invoke() ?: true
        // Only rule-triggered raises can be blocked; a user-initiated raise ignores the gate. The
        // block is tracked with fromNami passed as true.
        if (fromNami && !isAllowed) {
            NamiLogger.debug("Paywall is blocked from raising")
            PaywallAnalytics.trackPaywallAction(
                paywallUi,
                finalSKUS,
                true,
                NamiAnalyticsActionType.PAYWALL_RAISE_BLOCKED
            )
            return
        }
        // Origin is stored in the cache and sent to the activity as its ordinal.
        val requestOrigin = if (fromNami) {
            RequestOrigin.NAMI_RULES
        } else {
            RequestOrigin.USER
        }

        when (paywall.paywallType) {
            PaywallRole.CREATOR -> {
                // CREATOR: the cache is filled before the activity starts, and the result comes
                // back to the calling activity under request code 6264.
                caller?.get()?.let {
                    StateCache.skus = finalSKUS
                    StateCache.requestOrigin = requestOrigin
                    StateCache.paywall = paywallUi
                    NamiLogger.debug("Raising Nami Paywall")
                    val intent = Intent(it, NamiPaywallActivity::class.java).apply {
                        putExtra("intent_extra_key_ dev_paywall_id", paywall.developerPaywallId)
                        putExtra("intent_extra_key_ initiator", requestOrigin.ordinal)
                    }
                    it.startActivityForResult(
                        intent,
                        6264
                    )
                }
            }

            PaywallRole.LINKED -> {
                caller?.get()?.let {
                    // LINKED: the impression is recorded here before the listener runs, the
                    // listener gets the application context, and a null developer id is sent as an
                    // empty string.
                    linkedPaywallRaiseListener?.let { listener ->
                        StateCache.skus = finalSKUS
                        StateCache.requestOrigin = requestOrigin
                        StateCache.paywall = paywallUi
                        NamiLogger.debug("Raising Linked Paywall")
                        recordPaywallImpression(paywallUi, finalSKUS, requestOrigin)
                        listener(
                            it.applicationContext,
                            paywallUi,
                            finalSKUS,
                            paywall.developerPaywallId ?: ""
                        )
                    } ?: NamiLogger.error(
                        "[NamiPaywallRaiseListener] has not been set, so raise paywall would be ignored. You should call " +
                                "NamiPaywallManager.registerPaywallRaiseListener() with a NamiPaywallRaiseListener " +
                                "which would be triggered in case of linked paywall"
                    )
                }
            }
        }
    }

    /**
     * Looks only at the first campaign. Example: fromNami true with a null triggered id falls back
     * to the user-initiated id; both null gives DATA_NOT_AVAILABLE, as does an id not found among
     * paywalls.
     */
    fun AppConfig.findCampaignPaywall(
        fromNami: Boolean
    ): Pair<Paywall?, PreparePaywallError?> {
        // An empty campaign list yields NO_LIVE_CAMPAIGN.
        val firstCampaign = campaigns.firstOrNull()
            ?: return null to PreparePaywallError.NO_LIVE_CAMPAIGN

        val paywallId =
            (if (fromNami) firstCampaign.namiTriggeredPaywallId else null)
                ?: firstCampaign.userInitiatedPaywallId

        return if (paywallId != null) {
            val found = paywalls.find { it.id == paywallId }
            if (found == null) {
                NamiLogger.debug("Couldn't find a paywall with id $paywallId")
                null to PreparePaywallError.DATA_NOT_AVAILABLE
            } else {
                found to null
            }
        } else {
            NamiLogger.info("No paywallId available for campaign ${firstCampaign.id}")
            null to PreparePaywallError.DATA_NOT_AVAILABLE
        }
    }

    /**
     * Call this function to enqueue impression data to the MLEngine and Send data to analytics.
     */
    fun recordPaywallImpression(
        namiPaywall: NamiPaywall,
        skus: List<NamiSKU>?,
        initiator: RequestOrigin
    ) {
        // Taken from the paywall handler's reference, so it names whatever activity that handler
        // holds at call time.
        val activityName = ActivityUtils.getActivityName(Nami.refs.paywallHandler.activityRef)
        Nami.refs.localStore.apply {
            // The paywall name, when present, is appended to the paywall event names as an extra
            // label.
            val labels = listOfNotNull(namiPaywall.name)
            val eventNames = MlEventType.PAYWALL.eventNames.plus(labels)
            // Saved as UTC epoch seconds.
            val timeNow = OffsetDateTime.now(ZoneId.of("UTC"))
            saveImpression(
                ImpressionEntity(
                    timeNow.toEpochSecond(),
                    MlEventType.PAYWALL.category,
                    devLabelAdapter.toJson(eventNames),
                    activityName,
                )
            )
        }

        // Any origin other than USER counts as rule-triggered for analytics.
        val fromNami = initiator != RequestOrigin.USER
        PaywallAnalytics.trackPaywallAction(
            namiPaywall,
            skus,
            fromNami,
            NamiAnalyticsActionType.PAYWALL_RAISE
        )

        NamiLogger.info("Post impression, user on activity --> $activityName")

        // Without a current session, only the local impression and analytics are recorded, and the
        // network post is skipped.
        SessionTracker.currentSessionId?.let {
            val request = ImpressionRequest(
                activityName = activityName,
                paywallId = namiPaywall.id,
                initiator = initiator,
                sessionId = it,
            )
            val sessionRefresher = Nami.refs.sessionRefresher
            // The send flow is wrapped in response mapping, HTTP error mapping and device-id
            // repair with the session refresher, then collected on a new IO coroutine, so this
            // method returns before the post completes.
            val responseFlow = DeviceIdRepairFlow(
                ResponseMappingFlow(flow(ImpressionSender(request))).catch(HttpErrorMapper()),
                sessionRefresher,
            )
            CoroutineScope(Dispatchers.IO).launch { FlowCollectJob(responseFlow)() }
        }
    }
}
