package com.mirivan.paywall

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.mirivan.Nami
import com.mirivan.NamiResultCallback
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.Paywall

import analytics.fillSkuListTemplate
import analytics.fillSkuTemplate

import app.config.NamiLogger
import app.config.PaywallRaiser
import app.metrics.store.StateCache

import app.filterParseError

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Class to control Nami Paywalls
 */
@Keep
@Suppress("unused", "MemberVisibilityCanBePrivate")
object NamiPaywallManager {

    /** Request code of the Nami Paywall Activity */
    const val REQUEST_CODE_NAMI_PAYWALL = 6264
    /** Result code used when Nami Paywall Activity is closed by app user */
    const val RESULT_CODE_NAMI_PAYWALL = -6264

    /**
     * Can be called on onActivityResult method in your app to check if app user manually closed a
     * non-dismissible/blocking Paywall Activity
     */
    @JvmStatic
    fun didUserCloseBlockingNamiPaywall(requestCode: Int, resultCode: Int): Boolean {
        // Both codes must match. The result code alone is not unique to the paywall, so it is
        // checked only against the paywall request.
        return requestCode == REQUEST_CODE_NAMI_PAYWALL && resultCode == RESULT_CODE_NAMI_PAYWALL
    }

    /**
     * Check if a paywall can be raised at this point in the application
     * @return boolean
     */
    @Deprecated(message = "Please replace with preparePaywallForDisplay")
    @JvmStatic
    fun canRaisePaywall(): Boolean {

        return try {
            // The activity is matched by its simple class name, so any class named
            // NamiPaywallActivity, in any package, counts as raised.
            val isNamiPaywallActivityRaised = PaywallRaiser.isPaywallActivityShowing()

            if (isNamiPaywallActivityRaised) {
                NamiLogger.info("Paywall is already being shown! Cannot be raised right now")
            }

            // The result is false until an app config has loaded, even when no paywall is showing.
            StateCache.appConfig != null && !isNamiPaywallActivityRaised
        } catch (e: Throwable) {
            e.filterParseError()
            false
        }
    }

    /**
     * Only Success and Failure are handled. Any other PreparePaywallResult subtype leaves the
     * legacy callback uncalled.
     */
    private fun handleResultForDeprecatedPrepareMethod(
        callback: (Boolean, PreparePaywallError?) -> Unit,
        result: PreparePaywallResult
    ) {
        if (result is PreparePaywallResult.Success) {
            callback(true, null)
        } else if (result is PreparePaywallResult.Failure) {
            callback(false, result.error)
        }
    }

    /**
     * Prepare for the next paywall to be raised from the current context.
     *
     * @param backgroundImageRequired boolean
     * @param imageFetchTimeout Nullable time in milliseconds to wait to fetch remote images from the paywall
     * @param callback receives the PreparePaywallResult on the main thread
     */
    @JvmStatic
    @JvmOverloads
    fun preparePaywallForDisplay(
        backgroundImageRequired: Boolean = false,
        imageFetchTimeout: Long? = null,
        callback: NamiResultCallback<PreparePaywallResult>
    ) {
        // The preparation runs on the default dispatcher. Only the callback is moved to the main
        // thread, so the config is read off the main thread.
        GlobalScope.launch {
            val result = PaywallRaiser.preparePaywall(
                StateCache.appConfig,
                null,
                backgroundImageRequired,
                imageFetchTimeout,
                false
            )

            // This switches to Main even when preparePaywall returns at once, so callers can touch
            // views in the callback.
            withContext(Dispatchers.Main) {
                callback.invoke(result)
            }
        }
    }

    /**
     * Prepare for the next paywall to be raised from the current context using the provided
     * developerPaywallId. If no paywall matches the developerPaywallId, the callback receives
     * a failure with DEVELOPER_PAYWALL_ID_NOT_FOUND.
     *
     * @param developerPaywallId String
     * @param backgroundImageRequired boolean
     * @param imageFetchTimeout Nullable time in milliseconds to wait to fetch remote images from the paywall
     * @param callback receives the PreparePaywallResult
     */
    @JvmStatic
    @JvmOverloads
    fun preparePaywallForDisplay(
        developerPaywallId: String,
        backgroundImageRequired: Boolean = false,
        imageFetchTimeout: Long? = null,
        callback: NamiResultCallback<PreparePaywallResult>
    ) {
        // The id lookup happens on the caller's thread, before any coroutine starts. With a null
        // config or no matching id, the callback runs right away on that thread, not on Main.
        val appConfig = StateCache.appConfig
        val paywall = getPaywallByDeveloperPaywallId(appConfig, developerPaywallId)
        // Unlike the variant without an id, this path reports a missing paywall as
        // DEVELOPER_PAYWALL_ID_NOT_FOUND and never calls preparePaywall.
        if (paywall == null) {
            callback.invoke(PreparePaywallResult.Failure(PreparePaywallError.DEVELOPER_PAYWALL_ID_NOT_FOUND))
        } else {
            GlobalScope.launch {
                val result = PaywallRaiser.preparePaywall(
                    appConfig,
                    paywall,
                    backgroundImageRequired,
                    imageFetchTimeout,
                    false
                )

                withContext(Dispatchers.Main) {
                    callback.invoke(result)
                }
            }
        }
    }

    /**
     * Triggers Nami SDK to display the campaign paywall.
     * @param activity context that triggers the raise paywall call
     */
    @JvmStatic
    fun raisePaywall(activity: Activity) {
        return raisePaywallInternal(activity, null)
    }

    /**
     * Triggers Nami SDK to display the paywall that has been associated with the developerPaywallId.
     * @param developerPaywallId String
     * @param activity context that triggers the raise paywall call
     */
    @JvmStatic
    fun raisePaywall(developerPaywallId: String, activity: Activity) {
        return raisePaywallInternal(activity, developerPaywallId)
    }

    /**
     * Process the smart text from your Paywall object, using text propagate values from the specific sku's skuDetails
     * @param smartText String
     * @param namiSku NamiSKU to align text to
     * @return the populated string
     */
    @JvmStatic
    fun processSmartText(smartText: String?, namiSku: NamiSKU): String? {
        return namiSku.skuDetails.fillSkuTemplate(namiSku.name, smartText)
    }

    /**
     * Process the smart text from your Paywall object, using text propagate values from a list of NamiSKUs
     * @param smartText String
     * @param namiSkus List<NamiSKU>
     * @return the populated string
     */
    @JvmStatic
    fun processSmartText(smartText: String?, namiSkus: List<NamiSKU>): String? {
        return namiSkus.fillSkuListTemplate(smartText)
    }

    //Private API

    private fun raisePaywallInternal(activity: Activity, developerPaywallId: String?) {
        // Every check still runs after a failure, so both the "not initialized" and the "already
        // shown" messages can be logged in one call.
        var hasError = false

        // check if we are able to raise currently
        if (!Nami.isInitialized()) {
            NamiLogger.error("SDK is not initialized. Please call Nami#Configure() first!")
            hasError = true
        }

        if (PaywallRaiser.isPaywallActivityShowing()) {
            NamiLogger.info("Paywall is already being shown! Cannot be raised right now")
            hasError = true
        }

        val appConfig = StateCache.appConfig

        // When this test fails, nothing is raised and no callback runs: an uninitialized SDK or a
        // showing paywall only logs, and a null app config returns without any log.
        if (!hasError && appConfig != null) {
            // A weak reference is passed so the raiser cannot keep a finished activity alive.
            val activityWR = WeakReference(activity)
            if (developerPaywallId != null) {
                val paywall = getPaywallByDeveloperPaywallId(appConfig, developerPaywallId)
                if (paywall != null) {
                    PaywallRaiser.raisePaywall(
                        appConfig,
                        paywall,
                        activityWR,
                        false
                    )
                } else {
                    NamiLogger.error("No paywall found with developerPaywallId $developerPaywallId")
                }
            } else {
                PaywallRaiser.raiseCampaignPaywall(
                    appConfig,
                    activityWR,
                    false
                )
            }
        }
    }

    private fun getPaywallByDeveloperPaywallId(
        appConfig: AppConfig?,
        developerPaywallId: String
    ): Paywall? {
        // The first paywall whose developerPaywallId matches wins, so a duplicate id resolves to
        // the earlier entry. A null config or a null paywalls list gives null.
        return appConfig?.paywalls?.firstOrNull {
            it.developerPaywallId == developerPaywallId
        }
    }

    /**
     * Registers the listener through which the underlying NamiSDK asks its host application to raise a paywall
     * @param namiPaywallRaiseListener: ((Context?, NamiPaywall?, List<NamiSKU>, String) -> Unit)?
     */
    @JvmStatic
    fun registerPaywallRaiseListener(namiPaywallRaiseListener: ((Context?, NamiPaywall?, List<NamiSKU>, String) -> Unit)?) {
        // Passing null clears the raise listener.
        PaywallRaiser.linkedPaywallRaiseListener = namiPaywallRaiseListener
    }

    /**
     * Registers the listener through which the underlying NamiSDK asks its host application to sign in
     * @param namiSignInListener: ((Context?, NamiPaywall?, String) -> Unit)?
     */
    @JvmStatic
    fun registerSignInListener(namiSignInListener: ((Context?, NamiPaywall?, String)->Unit)?) {
        // The sign-in listener is stored in paywallRaiseListener, not in
        // linkedPaywallRaiseListener, which holds the raise listener. Passing null clears the
        // stored listener.
        PaywallRaiser.paywallRaiseListener = namiSignInListener
    }

    /**
     * This replaces any blocker registered earlier, so only the last callback is consulted.
     */
    @JvmStatic
    fun registerApplicationAutoRaisePaywallBlocker(callback: () -> Boolean) {
        PaywallRaiser.canRaisePaywall = callback
    }


    /**
     * Prepare for the next paywall to be raised from the current context.
     *
     * @param backgroundImageRequired boolean
     * @param imageFetchTimeout Nullable time in milliseconds to wait to fetch remote images from the paywall
     * @param callback Result code and possible error (for when result code is false)
     */
    @Deprecated(message = "Please use new method with NamiResultCallback",
        replaceWith = ReplaceWith("NamiPaywallManager.preparePaywallForDisplay({ result -> })",
            "com.mirivan.paywall.PreparePaywallResult"))
    fun preparePaywallForDisplay(
        backgroundImageRequired: Boolean = false,
        imageFetchTimeout: Long? = null,
        callback: (Boolean, PreparePaywallError?) -> Unit
    ) {
        // This passes through the main-thread path, so the legacy callback also runs on Main.
        preparePaywallForDisplay(backgroundImageRequired, imageFetchTimeout) { result ->
            handleResultForDeprecatedPrepareMethod(callback, result)
        }
    }

    /**
     * Prepare for the next paywall to be raised from the current context using the provided
     * developerPaywallId.
     *
     * @param developerPaywallId String
     * @param backgroundImageRequired boolean
     * @param imageFetchTimeout Nullable time in milliseconds to wait to fetch remote images from the paywall
     * @param callback Result code and possible error (for when result code is false)
     */
    @Deprecated(message = "Please use new method with NamiResultCallback",
        replaceWith = ReplaceWith("NamiPaywallManager.preparePaywallForDisplay({ result -> })",
            "com.mirivan.paywall.PreparePaywallResult"))
    fun preparePaywallForDisplay(
        developerPaywallId: String,
        backgroundImageRequired: Boolean = false,
        imageFetchTimeout: Long? = null,
        callback: (Boolean, PreparePaywallError?) -> Unit
    ) {
        // A failed id lookup reaches the legacy callback as (false,
        // DEVELOPER_PAYWALL_ID_NOT_FOUND) synchronously, on the calling thread.
        preparePaywallForDisplay(developerPaywallId, backgroundImageRequired, imageFetchTimeout) {result ->
            handleResultForDeprecatedPrepareMethod(callback, result)
        }
    }

}
