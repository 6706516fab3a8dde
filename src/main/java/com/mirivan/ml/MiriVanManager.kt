package com.mirivan.ml

import androidx.annotation.Keep
import app.config.NamiLogger
import app.ActivityUtils
import app.metrics.store.ImpressionEntity
import app.nami.store.ScreenEvent
import com.mirivan.Nami
import java.time.OffsetDateTime
import java.time.ZoneId

@Keep
object MiriVanManager {
    private const val ERROR_EMPTY_LABEL_LIST = "list of labels cannot be empty"

    /**
     * Used to identify when a core action occurs in the users experience.
     * @param label the label of the core action
     */
    @JvmStatic
    fun coreAction(label: String) {
        // Calls made before configuration are logged and dropped rather than queued.
        if (!Nami.isInitialized()) {
            NamiLogger.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return
        }

        val refs = Nami.refs
        // The screen name comes from the last resumed activity stored by NamiApplicationLifecycle.
        val screenName = ActivityUtils.getActivityName(refs.paywallHandler.activityRef)

        val localStore = refs.localStore
        val developerLabels = listOf(label)
        val time = OffsetDateTime.now(ZoneId.of("UTC"))
        val labelsJson = localStore.devLabelAdapter.toJson(developerLabels)
        // The event time is stored as UTC epoch seconds, and the single label is wrapped in a list
        // and serialized to JSON, e.g. "a" becomes ["a"].
        localStore.saveImpression(ImpressionEntity(time.toEpochSecond(), "CoreUserAction", labelsJson, screenName))
    }

    /**
     * Used to identify when a user has started viewing core content in the application
     * @param label a single label to identify the core content that has been entered
     */
    @JvmStatic
    fun enterCoreContent(label: String) {
        // The single-label form delegates so that the init and empty checks live in one place.
        enterCoreContent(listOf(label))
    }

    /**
     * Used to identify when a user has started viewing core content in the application
     * @param labels a list of labels to identify the core content that has been entered
     */
    @JvmStatic
    fun enterCoreContent(labels: List<String>) {
        if (!Nami.isInitialized()) {
            NamiLogger.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return
        }

        // An empty list is rejected with a log entry and no event is recorded; a list wrapping one
        // label is never empty.
        if (labels.isEmpty()) {
            NamiLogger.error(ERROR_EMPTY_LABEL_LIST + " when entering coreContent")
            return
        }

        val refs = Nami.refs
        val screenName = ActivityUtils.getActivityName(refs.paywallHandler.activityRef)

        refs.localStore.onCoreContent(ScreenEvent.Start(screenName, labels))
    }

    /**
     * Used to identify when a user has exited core content in the application
     * @param label a single label to identify the core content that has been exited
     */
    @JvmStatic
    fun exitCoreContent(label: String) {
        exitCoreContent(listOf(label))
    }

    /**
     * Used to identify when a user has exited core content in the application
     * @param labels a list of labels to identify the core content that has been exited
     */
    @JvmStatic
    fun exitCoreContent(labels: List<String>) {
        if (!Nami.isInitialized()) {
            NamiLogger.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return
        }

        if (labels.isEmpty()) {
            NamiLogger.error(ERROR_EMPTY_LABEL_LIST + " when exiting coreContent")
            return
        }

        val refs = Nami.refs

        // The end event carries no screen name, unlike StartEvent, so only the labels identify
        // which content is exited.
        refs.localStore.onCoreContent(ScreenEvent.End(labels))

    }
}
