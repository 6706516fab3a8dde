/*
 * Reconnects billing, restarts SDK initialization and closes out the open session as the app's
 * process lifecycle starts and stops. onStart and onStop pass control back and forth through the
 * paywall handler's initialized flag. onStop sets the flag true after ending the session. onStart
 * does its work only while the flag is true, then sets it false, so each start/stop pair runs its
 * body once. The first start that finds paywallShown false also starts ExitDetectService, which
 * ends the session the same way when the task is removed.
 */
package com.mirivan.internal

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import androidx.lifecycle.LifecycleOwner
import app.config.LifecycleCallbacks
import app.config.NamiLogger
import app.config.SessionEndSender
import app.config.SdkInitializer
import app.config.ServiceContainer
import app.config.SessionTracker
import app.metrics.store.StateCache
import app.nami.store.sendRfvs
import billing.BillingManager
import com.mirivan.Nami
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class NamiApplicationLifecycle
    constructor(val namiRefs: ServiceContainer): LifecycleCallbacks {

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val paywallRefs = namiRefs.paywallHandler
        // While the flag is false, a second onStart with no onStop in between does nothing.
        if (paywallRefs.initialized) {
            // paywallShown marks that first-start setup is done; once it is set below, later
            // returns to the foreground only reconnect billing if the client is not ready.
            if (paywallRefs.paywallShown) {
                val isBillingClientReady = BillingManager.billingClient.isReady
                NamiLogger.debug("BillingClient ready after coming back from background? => $isBillingClientReady")
                if (!isBillingClientReady) {
                    val appContext = paywallRefs.context.applicationContext

                    BillingManager.connect(appContext)
                }
            } else {
                val appContext = paywallRefs.context.applicationContext
                val namiExitDetect = Intent(paywallRefs.context, ExitDetectService::class.java)

                BillingManager.connect(appContext)
                // The service receives onTaskRemoved when the task is swiped away, which gives a
                // second path to end the session and send RFVs.
                paywallRefs.context.startService(namiExitDetect)

                val prefs = paywallRefs.prefs

                val currentAppId = paywallRefs.appId

                // Check that appPlatformID has not changed between application sessions
                try {
                    // Example: a stored config with id A and a current appId B clears the RFV
                    // database and the session. A null config clears nothing, and any exception
                    // while reading skips the check.
                    val prevAppConfig = prefs.getAppConfig()
                    if (prevAppConfig != null &&
                        currentAppId != prevAppConfig.id) {
                        // if new app id then clear the database & clear the session
                        NamiLogger.debug("SDK has been initialized with a different appPlatformID than previous one")
                        val rfvRecorder = paywallRefs.rfvManager
                        rfvRecorder.clearDatabase()
                        prefs.clearSession()
                    }
                } catch (ex: Exception) {
                    // stored app config could not be read
                }

                paywallRefs.paywallShown = true
            }

            // This is set false before the initializer launches, so the next onStop sees false and
            // ends this session.
            paywallRefs.initialized = false

            // Any stored version other than "v2", including none, drops the cached app config and
            // records "v2", so the clear happens once per change.
            if ("v2" != paywallRefs.prefs.apiVersion) {
                NamiLogger.debug("Api version mismatch found. Clearing app config")
                paywallRefs.prefs.clearAppConfig()
                paywallRefs.prefs.setApiVersion("v2")
            }

            // Initialization runs in GlobalScope, not tied to this observer, so onStart returns
            // before it finishes.
            GlobalScope.launch {
                SdkInitializer(paywallRefs).initialize()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        val paywallRefs = namiRefs.paywallHandler

        // This mirrors onStart's check: only the first stop after a start ends the session, and
        // setting true re-arms onStart.
        if (!paywallRefs.initialized) {
            paywallRefs.initialized = true
            // flush cached state
            StateCache.INSTANCE.clear()

            // Send the open session's end and its RFVs
            val appPlatformId = paywallRefs.appId

            val currentSessionId = SessionTracker.currentSessionId
            val sessionStartTime = SessionTracker.sessionStartTime

            if (currentSessionId != null && sessionStartTime != null) {
                // One end time is shared by the final impression timestamp, the RFV send and the
                // session-end request, so all three agree.
                val endTime = OffsetDateTime.now(ZoneId.of("UTC"))
                val refs = Nami.refs
                val localStore = refs.localStore
                // Stop the session timer and collect the recorded timestamps
                localStore.handler.removeCallbacks(localStore.timestampTicker)
                localStore.impressionTimes.add(endTime)
                val timeStampsToSend = localStore.impressionTimes.toImmutableList()
                // Clear timestamps to prevent duplicate sends
                localStore.impressionTimes.clear()

                // The RFV send and the session-end send run as separate IO coroutines with no
                // ordering between them.
                CoroutineScope(Dispatchers.IO).launch {
                    localStore.sendRfvs(
                        endTime,
                        timeStampsToSend
                    )
                }

                CoroutineScope(Dispatchers.IO).launch {

                    SessionEndSender(
                        refs,
                        appPlatformId,
                        currentSessionId,
                        sessionStartTime,
                        endTime
                    ).execute()
                }
            }
        }
    }

    override fun onLowMemory() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onTrimMemory(level: Int) {
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        val paywallRefs = namiRefs.paywallHandler
        // A weak reference avoids holding a destroyed activity. MiriVanManager reads it to name
        // the current screen, so readers must expect it to be cleared.
        paywallRefs.activityRef = WeakReference<Activity>(activity)
    }
}
