package com.mirivan.internal

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.config.SessionEndSender
import app.config.SessionTracker
import app.nami.store.sendRfvs
import com.mirivan.Nami
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Started from NamiApplicationLifecycle.onStart so that onTaskRemoved can flush the session when
 * the user swipes the app away from recents.
 */
internal class ExitDetectService : Service() {

    companion object {}

    override fun onBind(intent: Intent?): IBinder? = null

    // This method is called when all activities of this app have been killed
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // Send the open session's end and its RFVs
        val appPlatformId = Nami.refs.appPlatformId
        val currentSessionId = SessionTracker.currentSessionId
        val sessionStartTime = SessionTracker.sessionStartTime

        // Nothing is sent unless a session is open and a session start time exists;
        // stopSelf still runs either way.
        if (currentSessionId != null && sessionStartTime != null) {
            val endTime = OffsetDateTime.now(ZoneId.of("UTC"))
            val refs = Nami.refs
            val localStore = refs.localStore
            // Stop the session timer and collect the recorded timestamps
            localStore.handler.removeCallbacks(localStore.timestampTicker)
            localStore.impressionTimes.add(endTime)
            // The snapshot is taken before clearing, so the coroutine gets a fixed list while
            // localStore.times is emptied right away.
            val timeStampsToSend = localStore.impressionTimes.toImmutableList()
            // Clear timestamps to prevent duplicate sends
            localStore.impressionTimes.clear()

            // The two sends run in separate coroutines, so a failure in one does not stop the
            // other.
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

        // The service only exists to catch task removal, so it stops itself once the flush has
        // been started.
        stopSelf()
    }
}
