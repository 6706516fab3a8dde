package com.mirivan

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import app.config.NamiLogger
import app.config.ServiceContainer
import app.metrics.store.StateCache
import com.mirivan.internal.NamiApplicationLifecycle

/**
 * The SDK's entry point: an app calls [configure] from its Application.onCreate.
 */
@Keep
object Nami {
    /**
     * The SDK's services, built by [configure].
     */
    internal lateinit var refs: ServiceContainer
        /**
         * Only configure assigns refs; reading it earlier throws, which isInitialized lets callers
         * check first.
         */
        private set

    private var lifecycle: NamiApplicationLifecycle? = null

    /**
     * Builds the SDK's services and registers its lifecycle callbacks, so that the app's first
     * foreground runs the SDK's start. Call it on the main thread.
     */
    @JvmStatic
    fun configure(namiConfiguration: NamiConfiguration) {
        // The level is set first, so anything logged while the services are built uses the
        // configured level.
        NamiLogger.level = namiConfiguration.logLevel
        val container = ServiceContainer(namiConfiguration)
        refs = container

        // A configure called again replaces the process observer, so one start runs per foreground.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle?.let { processLifecycle.removeObserver(it) }
        val lifecycle = NamiApplicationLifecycle(container)
        this.lifecycle = lifecycle
        // An applicationContext that is not an Application makes this cast throw.
        val application = namiConfiguration.context.applicationContext as Application
        application.registerActivityLifecycleCallbacks(lifecycle)
        application.registerComponentCallbacks(lifecycle)
        // The observer is added last, after the activity and component callbacks are registered,
        // and only once per configure.
        processLifecycle.addObserver(lifecycle)
    }

    @JvmStatic
    fun isInitialized(): Boolean = this::refs.isInitialized

    /**
     * Sets the app's own identifier for this user; the next device sync puts it on the device.
     */
    @JvmStatic
    fun setExternalIdentifier(externalIdentifier: String, type: NamiExternalIdentifierType) {
        StateCache.identifierPair = Pair(externalIdentifier, type)
    }
}
